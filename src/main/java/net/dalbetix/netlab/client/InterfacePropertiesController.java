/*
 * Properties-panel controller for one NSInterface. It fixes the object class, starts with the
 * "ips" section hidden and "pipe" shown, and hides "ips" again whenever the object is cleared. Its
 * static formatters bound the pipe fields, and the element tooltips also use them.
 */
package net.dalbetix.netlab.client;

import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSObject;

import eltanor.NumberFormatter;
import eltanor.SizeFormatter;

public class InterfacePropertiesController extends PropertiesController
{
    public static final IPv4AddressFormatter IPV4_FORMATTER = new IPv4AddressFormatter();
    /**
     * Bandwidth in bps accepts 0.1 to 1e12. The empty value is -1, which the tooltips skip because
     * they only show values above zero.
     */
    public static final NumberFormatter BW_FORMATTER = 
        new SizeFormatter( "","bps" ).setMinimum( 0.1 ).setMaximum( 1e12 ).setEmpty( new Long(-1) );
    public static final NumberFormatter LATENCY_FORMATTER = 
        new NumberFormatter().setMinimum( 0 ).setEmpty( new Double(-1) );
    public static final NumberFormatter LOSS_RATE_FORMATTER =
        new NumberFormatter().setMinimum( 0 ).setMaximum( 1 ).setEmpty( new Double(-1) );

    public InterfacePropertiesController( NetlabClient netlab )
    {
        super( netlab );
        setObjectClass( NSInterface.class );
        
        vis.put( "ips",Boolean.FALSE );
        vis.put( "pipe",Boolean.TRUE );
    }

    public void setName( String name ){}
    public String getName(){ return "";}
    
    public void setNSObject( NSObject obj )
    {
        super.setNSObject( obj );
        if( obj == null )tkv.setKeyValue( this,"vis.ips",false );
    }
    
    public String toString()
    {
        return "InterfacePropertiesController["+super.toString()+"]";
    }
}
