package ORG.fenrotra.overcite;

/**
 *
 *   Character class tests in the manner of C's ctype.h, for the FCL parser.
 *
 **/
public class CType {
   /**
    *  true for the hexadecimal digits 0-9, a-f and A-F.
    **/
   public static boolean isxdigit(char c)
   {
      return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
   }
}
