package ORG.fenrotra.Newton.query;

/*
 * Perform stemming using the Porter algorithm.  The Porter algorithm removes
 * common suffixes resulting in a better stem when compared to, for example,
 * simple trailing 's' removal.
 */
public class stem {
    // This simple class implements the Porter Stemming Algorithm
    
    /******************************************************
     *	Functions which perform the actual stemming 
     ******************************************************/
    
    // set when the last change to the stem appended a character
    boolean added_char_flag;
    
    // Buffer holding the stem
    StringBuffer stem;
    
    // As each phase of the stemming algorithm completes, stem should
    // be the stem of the word fed into the class.
    
    private void add_one_char(char addIt) {
        stem.append(addIt);
	added_char_flag=true;
    }
    
    /**
     * Clears added_char_flag, so the flag stays set only when the latest change was an append.
     */
    private void trunkate(int decrement) {
	stem.setLength(stem.length() - decrement);
	added_char_flag=false;
    }
    
    // This function, when passed an offset to a character, returns a
    // true or false value indicating whether the character is a consonant or not.
    // For example, passing 2 to "system", a true value would be returned.
    private boolean consonant(int stemOffset)  {
        // Return a value indicating if the character (considered in context
        // with those around it) is a consonant.
	
	if((stemOffset>=0)&&(stemOffset<stem.length()))  {
	    // 'y' is a consonant at the beginning of the word or when it
	    // follows a vowel
	    
	    char ch = stem.charAt(stemOffset);
	    // Offsets outside the stem count as non-consonants, which is what stops the scan loops in
	    // measure. A 'y' takes the opposite class of the letter before it, so in "by" it is a
	    // vowel.
	    if(ch=='a' || ch=='e' || ch=='i' || ch=='o' || ch=='u')
	        return(false);
	    else if(ch=='y') {
	        if(stemOffset==0)
		    return(true);
	        else
		    return(!(consonant(stemOffset-1)));
	    } else
	        return(true);
	} else return(false);
    }
    
    /**
     * Counts vowel-consonant sequences in the first stemLength characters. For example, "tree"
     * gives 0, "trouble" gives 1 and "troubles" gives 2.
     */
    private int measure(int stemLength)  {
        // This function calculates and returns the "measure" of a stem -
	// as laid out by Porter, the measure of a word is the number of
	// vowel-consonant sequences
	// note that the argument is one larger than the largest offset to be tested
    	
	// keeps track of the current offset
        int index = 0;
	
	// this count is what is ultimately returned
    	int measure_value = 0;
        
	// find the offset of the first vowel
	while(consonant(index))
	    // if there is no vowel before the end of the stem, return the measure
	    if(index>=stemLength)
	        return(measure_value);
	    else
	        // otherwise, increase the offset and continue searching
		// for a vowel
	        index++;
	
	sequences:
	while(true)   {
	    if(consonant(index))  {
		// a consonant following a vowel completes a vowel-consonant
		// sequence, so increase the measure
		if(index+1<=stemLength)
		    measure_value++;
		
		// skip the remaining consonants; a vowel starts the next sequence
		do {
		    if(!(consonant(index)))
			continue sequences;
		} while(++index<stemLength);
		return(measure_value);
	    }
	    
	    // skip vowels until a consonant is found or the stem ends
	    if(++index>=stemLength)
		return(measure_value);
        }
    }
    
    /**
     * Only the first stemLength characters are checked. The "ing" test passes length-3, so "sing"
     * keeps its suffix because "s" has no vowel.
     */
    private boolean vowel_in_stem(int stemLength)  {
	
	// This function simply checks for the existence of a vowel in the stem being
	// dealt with - iterate through, and if there can be decided no consonant, 
	// there must be a vowel - if you are wondering why the consonant function is not
	// called directly, remember that consonants are not vowels.
    	for(int index=0; index<stemLength; index++)
    	  if(!(consonant(index)))
	      return(true);
        
    	return(false);
    }
    
    private boolean double_c()  {
        // This function is true if the stack ends in a double consonant, like -tt, -ss, or -gg
	
	if(stem.length() < 2)
	    return(false);
	else if((stem.charAt(stem.length()-2))!=(stem.charAt(stem.length()-1)))
	    return(false);
	else
	    return(consonant(stem.length()-1));
    }
    
    /**
     * For example, "hop" is true, but "snow" is false because of its final 'w'.
     */
    private boolean cvc()  {
        // This function is true if the stack ends in a consonant-vowel-consonant
	// sequence, where the final consonant is not 'w', 'x', or 'y'
	
	if(stem.length()<3)
	    return(false);
	    
	if((!(consonant(stem.length()-3))) || consonant(stem.length()-2) ||
	    (!(consonant(stem.length()-1))))
	    return(false);
	if((stem.charAt(stem.length()-1)=='w')||stem.charAt(stem.length()-1)=='x'
	    ||stem.charAt(stem.length()-1)=='y')
	    return(false);
        
	return(true);
    }
    
    /**
     * The measure must be strictly greater than m_value. A value of 0 requires at least one
     * vowel-consonant sequence before the suffix, and 1 requires at least two.
     */
    private boolean measure_and_ends_with(int m_value, String ending)   {
    				  
    	// This function returns true if the stem ends with the same suffix as ending
	// and the measure of the remainder of the stem is greater than m_value.
        
	if(ending.length()>stem.length())
	    return(false);
	else if(!(stem.toString().endsWith(ending)))
	    return(false);
	else if(measure(stem.length() - ending.length()) > m_value)
            return(true);
	else return(false);
    }
    
    /******************************************************
     *	These functions are actually responsable for 
     *	stemming and modifying the stem
     ******************************************************/
    
    private void step1()  {
        
	// This is step 1 of the Porter Stemming algorithm
	// modifies stem based upon patterns
	// ex.  SSES -> SS
	
	boolean step_1b_flag = false;
	
	// Needs a non-empty stem, which the constructor guarantees by requiring more than 2 letters.
	// For example, "caresses" becomes "caress" and "ponies" becomes "poni".
	if(stem.charAt(stem.length() - 1) =='s') {
	    if(stem.toString().endsWith("sses"))
	    	trunkate(2);
	    else if(stem.toString().endsWith("ies"))
	    	trunkate(2);
	    else if((stem.toString().endsWith("s")) && !(stem.toString().endsWith("ss"))
	    		&& (stem.length()>1))
	    	trunkate(1);
	}
	
	// this concludes the processing of 'plural' words
	
	if(measure_and_ends_with(0, "eed"))
	    trunkate(1);
	else if(vowel_in_stem(stem.length()-2) && (stem.toString().endsWith("ed"))) {
	    trunkate(2);
	    step_1b_flag=true;
	} else if(vowel_in_stem(stem.length()-3) && (stem.toString().endsWith("ing"))) {
	    trunkate(3);
	    step_1b_flag=true;
	}
	
	if(step_1b_flag) {
	    // Restores the e after stripping -ed or -ing, so "conflated" becomes "conflate".
	    if(stem.toString().endsWith("at"))
	    	add_one_char('e');
	    else if(stem.toString().endsWith("bl"))
	    	add_one_char('e');
	    else if(stem.toString().endsWith("iz"))
	    	add_one_char('e');
	    else {
	    // A double consonant other than l, s or z loses one letter. Otherwise a measure-1 stem
	    // ending consonant-vowel-consonant gets an e.
	    if((double_c()) && (!(stem.toString().endsWith("l"))) && 
	      (!(stem.toString().endsWith("s"))) && (!(stem.toString().endsWith("z"))))
	        trunkate(1);
	    else if((measure(stem.length())==1) && cvc())
	        add_one_char('e');
	    }
	}
	
	// For example, "happy" becomes "happi".
	if(vowel_in_stem(stem.length()) && (stem.toString().endsWith("y"))) {
	    trunkate(1);
	    add_one_char('i');
	}
    }
    
    private void step2()  {
    			  
    	// This is step 2 of the Porter Stemming algorithm
	// modifies stem based upon patterns
	// ex. ENCI -> ENCE
        
	// the comment next to each case indicates the letters that must be matched to reach
	// that section of the switch statement
	if(measure_and_ends_with(0, "ship"))
	    trunkate(4);
    	// The second-to-last letter selects which suffix family to test.
    	switch(stem.charAt(stem.length()-2))   {
	    
	    case 'a': 	// ational 
	    		// For example, "relational" becomes "relate", and the "tional" branch turns
	    		// "conditional" into "condition".
	    		if(measure_and_ends_with(0, "ational"))	{
			    trunkate(5);
			    add_one_char('e');
			}
			else if(measure_and_ends_with(0, "tional"))
			  trunkate(2);
			break;
			
	    case 'c':	// enci, anci
		        if(measure_and_ends_with(0, "enci"))	{
			    trunkate(1);
			    add_one_char('e');
			}
			else if(measure_and_ends_with(0, "anci"))	{
			    trunkate(1);
			    add_one_char('e');
			}
	    		break;
			
	    case 'e':	// izer
	    		if(measure_and_ends_with(0, "izer"))
			    trunkate(1);
			break;
			
	    case 'l':	// abli, entli, eli, ationalli, alli, ousli, ingli, edli
		        if(measure_and_ends_with(0, "abli"))	{
		  	    trunkate(1);
			    add_one_char('e');
			} else if(measure_and_ends_with(0, "entli"))
			    trunkate(2);
			else if(measure_and_ends_with(0, "eli"))
			    trunkate(2);
			else if(measure_and_ends_with(0, "ationalli"))	{
			    trunkate(7);
			    add_one_char('e');
			} else if(measure_and_ends_with(0, "alli"))
			    trunkate(2);
			else if(measure_and_ends_with(0, "ousli"))
			    trunkate(2);
			else if(measure_and_ends_with(0, "ingli"))
			    trunkate(5);
			else if(measure_and_ends_with(0, "edli"))
			    trunkate(4);
	    		break;
			
	    case 'o':	// ization, ation, ator
		    	// For example, "organization" becomes "organize".
		    	if(measure_and_ends_with(0, "ization"))	{
			    trunkate(5);
			    add_one_char('e');
			} else if(measure_and_ends_with(0, "ation"))	{
			    trunkate(3);
			    add_one_char('e');
			} else if(measure_and_ends_with(0, "ator"))	{
			    trunkate(2);
			    add_one_char('e');
			}
			break;
			
	    case 's':	// alism, iveness, ousness
		    	if(measure_and_ends_with(0, "alism"))
		  	    trunkate(3);
			else if(measure_and_ends_with(0, "iveness"))
			    trunkate(4);
			else if(measure_and_ends_with(0, "ousness"))
			    trunkate(4);
			break;
			
	    case 't':	// aliti, iviti, biliti
		    	if(measure_and_ends_with(0, "aliti"))
		  	    trunkate(3);
			else if(measure_and_ends_with(0, "iviti"))	{
			    trunkate(3);
			    add_one_char('e');
			} else if(measure_and_ends_with(0, "biliti"))	{
			    trunkate(5);
			    add_one_char('l');
			    add_one_char('e');
			}
	    		break;
	}
    }	
    
    private void step3()  {
        
	// This is step 3 of the Porter Stemming algorithm
	// modifies stem based upon patterns
	// ex. ICATE -> IC
        
    	switch(stem.charAt(stem.length()-1))   {
	    
	    case 'e':	// icate, ative, alize
		        if(measure_and_ends_with(0, "icate"))
			    trunkate(3);
			else if(measure_and_ends_with(0, "ative"))
			    trunkate(5);
    			else if(measure_and_ends_with(0, "alize"))
			    trunkate(3);
			break;
			
	    case 'i':   // iciti
			if(measure_and_ends_with(0, "iciti"))
			    trunkate(3);
			break;
			
	    case 'l':	// ical, ful
		        if(measure_and_ends_with(0, "ical"))
			    trunkate(2);
			else if(measure_and_ends_with(0, "ful"))
			    trunkate(3);
			break;
			
	    case 's':	// ness
			if(measure_and_ends_with(0, "ness"))
			    trunkate(4);
			break;
			
	}
    }
    
    private void step4()  {
    			  
    	// This is step 4 of the Porter Stemming algorithm
	// modifies stem based upon patterns
	// ex. ANCE is removed
        
    	switch(stem.charAt(stem.length()-2))   {
	    
	    case 'a':	// al
		        if(measure_and_ends_with(1, "al"))
			    trunkate(2);
			break;
			
	    case 'c':	// ance, ence
		        if(measure_and_ends_with(1, "ance"))
			    trunkate(4);
			else if(measure_and_ends_with(1, "ence"))
			    trunkate(4);
			break;
			
	    case 'e':	// er
			if(measure_and_ends_with(1, "er"))
			    trunkate(2);
			break;
			
	    case 'i':		// ic
			if(measure_and_ends_with(1, "ic"))
			    trunkate(2);
			break;
			
	    case 'l':	// able, ible
		        if(measure_and_ends_with(1, "able"))
			    trunkate(4);
			else if(measure_and_ends_with(1, "ible"))
			    trunkate(4);
			break;
			
	    case 'n':	// ant, ement, ment, ent
		        // ment must be tested before "ent"
		        if(measure_and_ends_with(1, "ant"))
			    trunkate(3);
		        else if(measure_and_ends_with(1, "ement"))
			    trunkate(5);
			else if(measure_and_ends_with(1, "ment"))
			    trunkate(4);
			else if(measure_and_ends_with(1, "ent"))
			    trunkate(3);
			break;
			
	    case 'o':	// ion, ou
		        // the ion ending has an additional condition which must be met
		        if((measure_and_ends_with(1, "ion")) && ((stem.charAt(stem.length()-4)=='s') ||
		             (stem.charAt(stem.length()-4)=='t'))) 
			    trunkate(3);
			else if(measure_and_ends_with(1, "ion") && stem.toString().endsWith("sion"))
			    trunkate(3);
			else if(measure_and_ends_with(1, "ou"))
			    trunkate(2);
			break;
			
	    case 's':	// ism, ist, ish
		        if(measure_and_ends_with(1, "ism"))
			    trunkate(3);
			else if(measure_and_ends_with(1, "ist"))
			    trunkate(3);
			else if(measure_and_ends_with(1, "ish"))
			    trunkate(3);
			break;
			
	    case 't':	// ate, iti
		        if(measure_and_ends_with(1, "ate"))
			    trunkate(3);
			else if(measure_and_ends_with(1, "iti"))
			    trunkate(3);
			break;
			
	    case 'u':	// ous
		        if(measure_and_ends_with(1, "ous"))
			    trunkate(3);
			break;
			
	    case 'v':	// ive
		        if(measure_and_ends_with(1, "ive"))
			    trunkate(3);
			break;
			
	    case 'z':		// ize
			if(measure_and_ends_with(1, "ize"))
			    trunkate(3);
			break;
			
	}
    }
    
    private void step5()  {
    			  
    	// This is step 5 of the Porter Stemming algorithm
	// modifies stem based upon patterns
	// ex. a final E is removed
        
	// stem ends with E
        if(measure_and_ends_with(1, "e") || measure_and_ends_with(1, "i"))
            trunkate(1);
        else if((measure(stem.length()-1)==1) && (!cvc()) && (stem.toString().endsWith("e")))
            trunkate(1);
    		
	// stem ends with a double L, M, R or T
	if(measure(stem.length())>1 && (double_c()) && ((stem.toString().endsWith("l")) ||
	    (stem.toString().endsWith("m")) || (stem.toString().endsWith("r")) ||
	    (stem.toString().endsWith("t"))))
	    trunkate(1);
    }
    
    public String toString()  {
        // this will return the stem... accessible when the class is cast as a string
        
    	return(stem.toString());
    }
    
    /**
     * Words of 2 or fewer characters are kept unchanged. All tests compare lowercase letters, so
     * upper-case input matches no suffix. Each step works on the output of the previous one.
     */
    public stem(String the_word) {
        
	// this is the only constructor... to use another word, just instantiate another class
        
	stem=new StringBuffer(the_word);
    	
	if(stem.length()>2) {
	    added_char_flag=false;
            step1();
    	    step2();
    	    step3();
    	    step4();
    	    step5();
    	    // If the last change appended a letter, that letter is removed again, so a letter
    	    // added by any step survives only when a later step truncated the stem.
    	    if(added_char_flag)
	        trunkate(1);
    	}
    }
}
