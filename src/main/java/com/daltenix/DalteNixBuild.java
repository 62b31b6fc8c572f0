/*
 * Defines one package-private compile-time boolean constant, set to false.
 */
package com.daltenix;

class DalteNixBuild {
	final static boolean HAVE_TRACKING_DATA_SIGNATURE_VALIDATION = 
		false;
}
