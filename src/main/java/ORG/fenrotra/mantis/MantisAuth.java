package ORG.fenrotra.mantis;

import ORG.fenrotra.access.IClient;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;

import java.util.Vector;

/**
 authorization supporting methods.
*/
public class MantisAuth {
   public static final int DISPLAY = 1;
   public static final int VIEWXML = 1;
   public static final int EDIT = 1;
   public static final int SUBMITTEMPLATE = 3;
   public static final String EXPORTXML = "exportxml";
   public static final String UPDATE = "write";
   public static final String DELETE = "delete";
   
   /**
    check authorization for a specific action and redirect if there is an error.
    a vtuser submitting a template is let through, based on autho.
   */

   public static boolean checkAutho(RequestManager rMngr, UserStateObject user,
                                    int authLevel, String next) {
      String reauthPage = "";
      String autho = (String) user.get("autho");
      StyleTable style = (StyleTable) user.get("StyleTable");
      System.out.println("checkAutho: autho = " + autho);
      if (authLevel == SUBMITTEMPLATE && autho != null &&
            autho.equals("vtuser")) {
         return false;
      }

      if (checkAutho(user, authLevel)) {
         user.put("authNext", next);
         reauthPage = (String) style.get("pages", "reauth");
         if (reauthPage.length() == 0) {
            reauthPage = "html/reauth.html";
         }
         rMngr.makeNext(reauthPage);
         return true;
      } else {
         return false;
      }
   }


   /**
    check authorization for a specific action, assigned by number.
    returns true when the user status is below the level.
    there is no error processing here.
   */

   public static boolean checkAutho(UserStateObject user, int authLevel) {
      int i = -1;
      int userStatus = user.getInt("userStatus", -1);
      System.out.println("checkAutho:  authLevel = " + authLevel +
                         ", userstatus = " + userStatus);
      if (userStatus < authLevel) {
         return true;
      }
      return false;
   }


   /**
    check authorization for a specific action and redirect if there is an error.
    available to all.  depends on the access definition file.
    may filter out requests for corc only.
   */

   public static boolean checkAutho(RequestManager rMngr, UserStateObject user,
                                    String accessType, String objectName,
                                    String objectType, String next) {
      String level = (String) user.get("userLevel");
      String system = (String) user.get("system");
      String reauthPage = "";
      StyleTable style = (StyleTable) user.get("StyleTable");
      boolean authorized = false;
      if (level != null && system != null && system.equals("corc") &&
            (level.equals("cataloger") || level.equals("instadmin") ||
             level.equals("admin"))) {
         return false;
      }
      authorized = checkAutho(user, accessType, objectName, objectType);
      if (!authorized) {
         user.put("authNext", next);
         reauthPage = (String) style.get("pages", "reauth");
         if (reauthPage.length() == 0) {
            reauthPage = "html/reauth.html";
         }
         rMngr.makeNext(reauthPage);
         System.out.println("checkAutho failed: uid = " +
                            (String) user.get("uid") + " accessType = " +
                            accessType + " objectName = " + objectName +
                            " objectType = " + objectType);
         return true;
      } else {
         return false;
      }
   }


   /**
    check whether the user is authorized for a specific action.
    available to all.  depends on the access definition file.
    no error checking because it is expected we will be calling this over and over.
    redirect in calling code.
   */

   public static boolean checkAutho(UserStateObject user, String accessType,
                                    String objectName,
                                    String objectType) {
      IClient accessClient = (IClient)AccessUserData.get(user);
      boolean authorized = false;
      Vector list = null;
      for (int i = 0; list == null && i <= 4; i++) {
         try {
            list = accessClient.getList((String)user.get("uid"), accessType, objectType);
         } catch (Exception e) {
            if (i == 4) {
               e.printStackTrace();
               if (user.out.traceOn(8)) {
                  user.out.println("checkAutho failed: uid = " +
                                   (String) user.get("uid") + " accessType = " +
                                   accessType + " objectName = " + objectName +
                                   " objectType = " + objectType);
               }
               return false;
            }
         }
      }
      if (list != null) {
         int s = list.size();
         for (int i = 0; i < s; i++) {
            if (((String) list.elementAt(i)).equals(objectName)) {
               authorized = true;
            }
         } //  end for to search list
         return authorized;
      } else {
         //  if we can't find the user, which will happen when the access daemon is not running,
         //  return false since we can't get authorized.
         return authorized;
      } //  end else list != null
   }
}
