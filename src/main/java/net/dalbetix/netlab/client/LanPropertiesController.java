/*
 * Properties controller for an NSLan that adds a wifi section to the shared LAN and link panel.
 * apc offers, as auto-fill choices, the names of the nodes behind the selected LAN's members, kept
 * current by a key-value observation. wpc offers fixed wireless protocol names, and lsc edits the
 * LAN's "settings" as Pair objects. setTopologySelection refreshes the wifi visibility and lsc's
 * content each time the selection changes.
 */
package net.dalbetix.netlab.client;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.Pair;

import eltanor.ArrayController;
import eltanor.AutoFillController;

public class LanPropertiesController extends LanLinkPropertiesController
{
    private static final List PROTOCOL_AUTO_FILL = Arrays.asList(
        new String[]{
            "80211a",
            "80211b",
            "80211g",
            "flex900",
        });
     
    public final TopologyController tc;
    public final AutoFillController wpc;
    
    public final AutoFillController apc;
    public final ArrayController lsc;
    
    public LanPropertiesController( NetlabClient netlab )
    {
        super( netlab );
        setObjectClass( NSLan.class );
        
        vis.put( "pipe",Boolean.TRUE );
        vis.put( "wifi",Boolean.FALSE );
        
        tc = netlab.getTopologyController();
        wpc = new AutoFillController( netlab,new Vector( PROTOCOL_AUTO_FILL ) );
        
        apc = new AutoFillController( netlab );
        // apc's content follows the path selection, members, NSObject, name, so it tracks the
        // member nodes' names for the selected LAN.
        tkv.observeKeyValue( this,"selection.members.NSObject.name",15,apc,"content" );
        
        lsc = new ArrayController( netlab );
        lsc.setObjectClass( Pair.class );
    }
    
    /**
     * The wifi section starts hidden, and shows only while the selected LAN has a non-empty
     * protocol. With no selection, lsc gets null content.
     */
    public void setTopologySelection( Object sel )
    {
        super.setTopologySelection( sel );
        // Read after super.setTopologySelection, so that nsobject already reflects the new
        // selection.
        Object pairs = nsobject==null ? null : tkv.getKeyValue( nsobject,"settings" );
        tkv.setKeyValue( this,"vis.wifi",nsobject != null && !"".equals( tkv.getKeyValueAsString( nsobject,"protocol" ) ) );
        tkv.setKeyValue( lsc,"content",pairs );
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
        return "LanPropertiesController["+super.toString()+"]";
    }
}
