/*
 * Holds one patron's details for an ILL request as public String fields that callers assign
 * directly, plus a private profiled flag reached only through its three accessor methods. No field
 * is validated or derived from another, and the only preset value is currencyCode. toString writes
 * the fields and the flag out as a labelled text block.
 */
package ORG.fenrotra.isoill;

public class IllPatronInfo
{

      /**
       * Starts false and changes only through setProfiled and resetProfiled; nothing in this class
       * sets it from the field values.
       */
      private boolean profiled;

      /**
       * Every String field is public and unchecked, so any may be null, empty or whatever text a
       * caller assigns.
       */
      public String clientName;
      public String clientStatus;
      public String clientIdentifier;
      public String clientDepartment;
      public String systemIdNumber;
      public String accountNo;
      public String localInfoTag;
      public String otherLocalInfo;
      public String Id;
      public String FullName;
      public String FirstName;
      public String LastName;
      public String Initials;
      public String Title;
      public String Suffix;
      public String Ssn;
      public String HomeExtension;
      public String HomeStreetNo;
      public String HomePoBox;
      public String HomeCity;
      public String HomeRegion;
      public String HomeCountry;
      public String HomePostalCode;
      public String WorkExtension;
      public String WorkStreetNo;
      public String WorkPoBox;
      public String WorkCity;
      public String WorkRegion;
      public String WorkCountry;
      public String WorkPostalCode;
      public String Phone;
      public String Email;
      public String Fax;
      public String Pager;
      public String Status;
      public String Department;
      public String Notes;
      /**
       * Defaults to "usd" and keeps that value unless a caller overwrites it, even while
       * monetaryValue stays null.
       */
      public String currencyCode = "usd";
      public String monetaryValue;
      public String paymentMethod;
      public String needBeforeDate;

      /**
       * The explicit false matches the boolean default; a new object has every String null except
       * currencyCode.
       */
      public IllPatronInfo(){
        profiled=false;
      }

      /**
       * Calling this or resetProfiled more than once has no further effect, because the flag is a
       * plain boolean with no count.
       */
      public void setProfiled(){
         profiled=true;
      }
      public void resetProfiled(){
         profiled=false;
      }
      public boolean isProfiled(){
         return profiled;
      }

      /**
       * Builds a heading and a dashed underline, then one "label = value" line per field, with
       * labels padded to a fixed width so the values line up in one column.
       */
      public String toString() {
         String newLine = System.getProperty("line.separator");
         StringBuffer outs;

         outs = new StringBuffer();
         outs.append("Ill Patron Info");
         outs.append(newLine + "---------------");
         // String concatenation prints a null field as the text null, so an unset value shows in
         // the dump instead of causing an error.
         outs.append(newLine + "clientName               = "+ clientName);
         outs.append(newLine + "clientStatus             = "+ clientStatus);
         outs.append(newLine + "clientIdentifier         = "+ clientIdentifier);
         outs.append(newLine + "systemIdNumber           = "+ systemIdNumber);
         outs.append(newLine + "accountNo                = "+ accountNo);
         outs.append(newLine + "localInfoTag             = "+ localInfoTag);
         outs.append(newLine + "otherLocalInfo           = "+ otherLocalInfo);
         outs.append(newLine + "Id                       = "+ Id);
         outs.append(newLine + "FullName                 = "+ FullName);
         outs.append(newLine + "FirstName                = "+ FirstName);
         outs.append(newLine + "LastName                 = "+ LastName);
         outs.append(newLine + "Initials                 = "+ Initials);
         outs.append(newLine + "Title                    = "+ Title);
         outs.append(newLine + "Suffix                   = "+ Suffix);
         outs.append(newLine + "Ssn                      = "+ Ssn);
         outs.append(newLine + "HomeExtension            = "+ HomeExtension);
         outs.append(newLine + "HomeStreetNo             = "+ HomeStreetNo);
         outs.append(newLine + "HomePoBox                = "+ HomePoBox);
         outs.append(newLine + "HomeCity                 = "+ HomeCity);
         outs.append(newLine + "HomeRegion               = "+ HomeRegion);
         outs.append(newLine + "HomeCountry              = "+ HomeCountry);
         outs.append(newLine + "HomePostalCode           = "+ HomePostalCode);
         outs.append(newLine + "WorkExtension            = "+ WorkExtension);
         outs.append(newLine + "WorkStreetNo             = "+ WorkStreetNo);
         outs.append(newLine + "WorkPoBox                = "+ WorkPoBox);
         outs.append(newLine + "WorkCity                 = "+ WorkCity);
         outs.append(newLine + "WorkRegion               = "+ WorkRegion);
         outs.append(newLine + "WorkCountry              = "+ WorkCountry);
         outs.append(newLine + "WorkPostalCode           = "+ WorkPostalCode);
         outs.append(newLine + "Phone                    = "+ Phone);
         outs.append(newLine + "Email                    = "+ Email);
         outs.append(newLine + "Fax                      = "+ Fax);
         outs.append(newLine + "Pager                    = "+ Pager);
         outs.append(newLine + "Status                   = "+ Status);
         outs.append(newLine + "Department               = "+ Department);
         outs.append(newLine + "Notes                    = "+ Notes);
         outs.append(newLine + "currencyCode             = "+ currencyCode);
         outs.append(newLine + "monetaryValue            = "+ monetaryValue);
         outs.append(newLine + "paymentMethod            = "+ paymentMethod);
         outs.append(newLine + "needBeforeDate           = "+ needBeforeDate);
         // The flag comes last and prints as true or false.
         outs.append(newLine + "Profile flag             = "+ profiled);
         // A closing separator ends the block, so text appended after it starts on a new line.
         outs.append(newLine);

         return outs.toString();
      }

}
