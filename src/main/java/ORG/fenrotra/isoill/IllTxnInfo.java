/*
 * Holds the descriptive and bibliographic fields of one ILL transaction as public fields that
 * callers set and read directly. reset returns the item fields to their starting state so the
 * object can be reused for another item, and toString lists every field on its own line.
 */
package ORG.fenrotra.isoill;

public class IllTxnInfo 
{
   public String serviceDate;
   public String serviceTime;
   public String transactionQualifier;
   public String transactionGroupQualifier;
   /**
    * Starts at 1 and reset puts it back to 1, unlike the other int fields, which reset to 0.
    */
   public int    illServiceType = 1;
   public String sendToList;
   public String heldMediumType;
   public String callNumber;
   public String author;
   public String title;
   public String subTitle;
   public String sponsoringBody;
   public String placeOfPublication;
   public String publisher;
   public String seriesTitleNumber;
   public String volume;
   public String issue;
   public String edition;
   public String publicationDate;
   public String publicationDateOfComponent;
   public String authorOfArticle;
   public String titleOfArticle;
   public String pagination;
   public String isbn;
   public String issn;
   public String oclcNo;
   public String lccn;
   public String verificationReferenceSource;
   public String source;
   public String uniformTitle;
   public String dissertation;
   public String systemNoType;
   public String natnlBibNoType;
   public String systemNo;
   public String natnlBibNo;
   public String addnlNoLetters;

   /**
    * itemType and heldMediumTypeNo default to 0 and reset to 0. heldMediumTypeNo is kept apart
    * from the heldMediumType string, which reset sets to null.
    */
   public int    itemType;
   public int    heldMediumTypeNo;

   // clears the item fields; the transaction qualifiers are kept
   public void reset ()
   {
      // One chained assignment sets every listed String field to null. A String field added to the
      // class must also be added to this chain, or it will keep its value across reset.
      serviceDate               =
      serviceTime               =
      sendToList                =
      heldMediumType            =
      callNumber                =
      author                    =
      title                     =
      subTitle                  =
      sponsoringBody            =
      placeOfPublication        =
      publisher                 =
      seriesTitleNumber         =
      volume                    =
      issue                     =
      edition                   =
      publicationDate           =
      publicationDateOfComponent=
      authorOfArticle           =
      titleOfArticle            =
      pagination                =
      isbn                      =
      issn                      =
      oclcNo                    =
      lccn                      =
      verificationReferenceSource =
      source                    =
      uniformTitle              =
      dissertation              =
      systemNoType              =
      natnlBibNoType            =
      systemNo                  =
      natnlBibNo                =
      addnlNoLetters            =
      null;

       // The int fields are set separately because null cannot be assigned to them; illServiceType
       // goes back to its declared default of 1, not 0.
       illServiceType = 1;
       itemType = 0;
       heldMediumTypeNo = 0;
   }

   


   /**
    * Prints each field as name = value on a new line, and unset String fields show as null. Some
    * labels are shortened from the field names, such as transactionQual, verificationRefSrc and
    * pubDateOfComponent, so search logs by the label as printed.
    */
   public String toString() {
      String newLine = System.getProperty("line.separator");
      StringBuffer outs = new StringBuffer();

      outs.append("Ill Txn Info");
      outs.append(newLine + "---------------");
      outs.append(newLine + "serviceDate         = " + serviceDate);
      outs.append(newLine + "serviceTime         = " + serviceTime);
      // The qualifiers are printed even though reset keeps them, so a dump taken after reset still
      // shows the earlier values.
      outs.append(newLine + "transactionQual     = " + transactionQualifier);
      outs.append(newLine + "transactionGrpQual  = " + transactionGroupQualifier);
      outs.append(newLine + "IllServiceType      = " + illServiceType);
      outs.append(newLine + "heldMediumType      = " + heldMediumType);
      outs.append(newLine + "callNumber          = " + callNumber);
      outs.append(newLine + "author              = " + author);
      outs.append(newLine + "title               = " + title);
      outs.append(newLine + "subTitle            = " + subTitle);
      outs.append(newLine + "sponsoringBody      = " + sponsoringBody);
      outs.append(newLine + "placeOfPublication  = " + placeOfPublication);
      outs.append(newLine + "publisher           = " + publisher);
      outs.append(newLine + "seriesTitleNumber   = " + seriesTitleNumber);
      outs.append(newLine + "volume              = " + volume);
      outs.append(newLine + "issue               = " + issue);
      outs.append(newLine + "edition             = " + edition);
      outs.append(newLine + "publicationDate     = " + publicationDate);
      outs.append(newLine + "pubDateOfComponent  = " + publicationDateOfComponent);
      outs.append(newLine + "authorOfArticle     = " + authorOfArticle);
      outs.append(newLine + "titleOfArticle      = " + titleOfArticle);
      outs.append(newLine + "pagination          = " + pagination);
      outs.append(newLine + "isbn                = " + isbn);
      outs.append(newLine + "issn                = " + issn);
      outs.append(newLine + "oclcNo              = " + oclcNo);
      outs.append(newLine + "lccn                = " + lccn);
      outs.append(newLine + "verificationRefSrc  = " + verificationReferenceSource);
      outs.append(newLine + "source              = " + source);
      outs.append(newLine + "uniformTitle        = " + uniformTitle);
      outs.append(newLine + "dissertation        = " + dissertation);
      outs.append(newLine + "systemNoType        = " + systemNoType);
      outs.append(newLine + "natnlBibNoType      = " + natnlBibNoType);
      outs.append(newLine + "systemNo            = " + systemNo);
      outs.append(newLine + "natnlBibNo          = " + natnlBibNo);
      outs.append(newLine + "addnlNoLetters      = " + addnlNoLetters);
		outs.append(newLine + "itemType            = " + itemType);
		outs.append(newLine + "heldMediumTypeNo    = " + heldMediumTypeNo);

      // A trailing line separator ends the text, so consecutive dumps start on separate lines.
      outs.append(newLine);

      return outs.toString();
   }


}
