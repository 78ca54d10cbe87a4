/*
 * A Restrictor that matches no restrictor value and returns 0 for every value.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.Restrictor;

	/**
 	* A null restrictor class.
 	*/
public class dummyRestrictor implements Restrictor {

    public boolean matches(byte[] restValue) {
	return false;
    }

    public int getValue(byte[] restValue) {
	return 0;
    }
}
