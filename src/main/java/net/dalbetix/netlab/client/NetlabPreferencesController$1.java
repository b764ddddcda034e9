package net.dalbetix.netlab.client;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in ".pub" except identity.pub, id_rsa.pub and id_dsa.pub.
 */
final class NetlabPreferencesController$1 implements FilenameFilter
{
    public final boolean accept(File directory, String name)
    {
	if ( "identity.pub".equals(name) || "id_rsa.pub".equals(name) ||
	     "id_dsa.pub".equals(name) ) {
	    return false;
	} else {
	    return name.endsWith(".pub");
	}
    }
}
