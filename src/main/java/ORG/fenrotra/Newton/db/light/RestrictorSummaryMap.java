/*
 * Builds one summary entry per restriction rule that has summaries enabled and whose index id is
 * found in the IndexMap. Each kept rule gets a fresh instance of its restrictor class, initialised
 * with the rule's position, and is wrapped as RSword when it has terms, or RSnumber otherwise.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;

class RestrictorSummaryMap {

  RS[] rs;

  public RestrictorSummaryMap(Dbdesc dbdesc,
			IndexMap indexMap)
  {
    Restrictionrule[] restrule = dbdesc.restrule();
    rs = new RS[restrule.length];
    Map map;
    int next = 0;
    // Scanning stops at the first null rule, so later rules are never summarised.
    for(int i = 0; i < restrule.length && restrule[i] != null; i++){
        if(restrule[i].doSummary()){
          if((map = indexMap.getMapbyAlternateIndex(restrule[i].indexid())) == null){
            System.err.println("cannot find indexid "+restrule[i].indexid()+
                                 " in IndexMap, check your inifile");
            continue;
          }
          // use the restrictor class already set on the rule
          lightRestrictorAPI restObj = null;
	  try {
	      restObj = (lightRestrictorAPI)restrule[i].restrictorClass().newInstance();
              // Passes i, the rule's position in restrule, not its slot in rs.
              restObj.init(dbdesc, i, null);
	  }catch(IllegalAccessException e) {
	      System.out.println(e);
	      continue;
	  }catch(InstantiationException e) {
	      System.out.println(e);
	      continue;
	  }
          if(restrule[i].terms() != null){
            rs[next++] = new RSword( restrule[i], map , restrule[i].terms(), restObj );
          }
          else{
            rs[next++] = new RSnumber( restrule[i], map , restObj );
          }
        }
    }
    // Skipped rules leave trailing nulls; for example, 5 rules with 2 skipped gives next = 3, so
    // rs is copied into a 3-slot array.
    if(next != rs.length){
      RS[] r = new RS[next];
      int j = 0;
      for(int i = 0; i < rs.length; i++){
        if(rs[i] != null)
          r[ j++ ] = rs[i];
      }
      rs = r;
    }
  }

  public String toString(){
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < rs.length; i++){
      sb.append(rs[i]);
    }
    return sb.toString();
  }

}
