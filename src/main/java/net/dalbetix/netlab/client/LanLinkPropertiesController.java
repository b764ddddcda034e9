/*
 * Shared properties controller for LANs and links. It holds the formatters that bound the pipe,
 * trace and traffic fields. It also holds two auto-fill controllers that offer fixed choices for
 * queueing and tracing. The trace section starts visible, and setView and setNSObject add nothing
 * beyond the superclass.
 */
package net.dalbetix.netlab.client;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import net.dalbetix.ns.NSObject;

import eltanor.AutoFillController;
import eltanor.NumberFormatter;
import eltanor.SizeFormatter;

public class LanLinkPropertiesController extends PropertiesController
{        
    public static final IPv4AddressFormatter IPV4_FORMATTER = new IPv4AddressFormatter();
    /**
     * Same bounds as the interface formatters: bandwidth from 0.1 to 1e12 bps, loss rate from 0 to
     * 1, and -1 as each empty value.
     */
    public static final NumberFormatter BW_FORMATTER = 
        new SizeFormatter( "","bps" ).setMinimum( 0.1 ).setMaximum( 1e12 ).setEmpty( new Long(-1) );
    public static final NumberFormatter LATENCY_FORMATTER = 
        new NumberFormatter().setMinimum( 0 ).setEmpty( new Double(-1) );
    public static final NumberFormatter LOSS_RATE_FORMATTER =
        new NumberFormatter().setMinimum( 0 ).setMaximum( 1 ).setEmpty( new Double(-1) );
    
    private static final List QUEUEING_AUTO_FILL = Arrays.asList(
        new String[]{
            "DropTail",
            "RED",
            "GRED"
        });
    public static final NumberFormatter SNAPLEN_FORMATTER = new NumberFormatter().setMinimum( 0 ).setEmpty( new Integer(-1) );
    private static final List TRACING_AUTO_FILL = Arrays.asList(
        new String[]{
            "header",
            "packet",
            "monitor"
        });
    
    /**
     * There is no upper bound here: rates, packet sizes and intervals only need to be zero or
     * more.
     */
    public static final NumberFormatter RATE_FORMATTER = new SizeFormatter( null,"bps" ).setMinimum( 0 );
    public static final NumberFormatter PACKET_SIZE_FORMATTER = new NumberFormatter().setMinimum( 0 );
    public static final NumberFormatter INTERVAL_FORMATTER = new NumberFormatter().setMinimum( 0 );
    
    public final AutoFillController qc;
    public final AutoFillController ltc;
    
    public LanLinkPropertiesController( NetlabClient netlab )
    {
        super( netlab );
        
        vis.put( "trace",Boolean.TRUE );
        
        // Each list is copied into a new Vector, so every controller gets its own list rather than
        // the fixed-size shared one from Arrays.asList.
        qc = new AutoFillController( netlab,new Vector( QUEUEING_AUTO_FILL ) );
        ltc = new AutoFillController( netlab,new Vector( TRACING_AUTO_FILL ) );
    }
    
    public Controller setView( Object view )
    {
        super.setView( view );
        return this;
    }
    
    public void setNSObject( NSObject obj )
    {
        super.setNSObject( obj );
    }

    public String toString()
    {
        return "LANLinkPropertiesController["+super.toString()+"]";
    }
    
}
