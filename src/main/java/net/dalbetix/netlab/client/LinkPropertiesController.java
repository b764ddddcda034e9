/*
 * Properties controller for NSLink selections that adds a traffic section. setTopologySelection
 * fills tc with the LinkTraffic generators attached to the selected link or links. tc creates new
 * generators for the selected link and registers them in the topology at once. setView parses a
 * traffic dialog, which openTrafficDialog and closeTrafficDialog add and remove.
 */
package net.dalbetix.netlab.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dalbetix.ns.LinkTraffic;
import net.dalbetix.ns.NSLink;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.NSTopology;

public class LinkPropertiesController extends LanLinkPropertiesController
{
    /**
     * Base that the namer's suggest uses for new generator names.
     */
    public static final String TRAFFIC_NAME_BASE = "tg";
    
    public final UniqueNameFormatter trafficNameFormatter;
    
    public Object trafficDialog;
    /**
     * Stops the dialog from being added twice; open sets it and close clears it.
     */
    public boolean trafficDialogOpened;
    
    /**
     * The list of traffic generators of the selected links.
     */
    public final TrafficArrayController tc;
    
    public LinkPropertiesController( NetlabClient netlab )
    {
        super( netlab );
        
        trafficNameFormatter = new UniqueNameFormatter( netlab.getTopologyController() );
        
        setObjectClass( NSLink.class );
        
        vis.put( "ips",Boolean.FALSE );
        vis.put( "pipe",Boolean.TRUE );
        vis.put( "traf",Boolean.TRUE );
        
        tc = new TrafficArrayController( netlab,trafficNameFormatter )
        {
            public Object newObject()
            {
                TopologyController topCtlr = netlab.getTopologyController();
                
                // Expects a single NSLink as the selection. When several links are selected, the
                // selection is a List and this cast throws ClassCastException.
                NSLink nsl = (NSLink)LinkPropertiesController.this.selection;
                
                LinkTraffic tr = new LinkTraffic();
                tr.setName( topCtlr.getNamer().suggest( TRAFFIC_NAME_BASE ) );
                tr.setLink( nsl );
                tr.setLeft( (NSNode)(nsl.getLeftMember().getNSObject()) );
                tr.setRight( (NSNode)(nsl.getRightMember().getNSObject()) );
                // A new generator starts as UDP between the two nodes that own the link's
                // interfaces, with the default attributes.
                tr.setType( "UDP" );
                
                tr.getAttributes().putAll( DEFAULT_ATTRIBUTES );

                // The generator is registered in the topology here, when it is created.
                netlab.getTopologyController().addAggregate( tr );

                return tr;
            }
            
        };
        
        tkv.observeKeyValue( tc,"selection.attributes",new TrafficAttrObserver( tc,tkv ) );
    }
    
    public Controller setView( Object view )
    {
        super.setView( view );
        // Each setView parses a fresh dialog, and an IOException becomes an InternalError.
        try{ trafficDialog = netlab.parse( "trafficdialog.xml",this );}
        catch( IOException e ){ throw new InternalError();}
        return this;
    }
        
    public void setNSObject( NSObject obj )
    {
        super.setNSObject( obj );
        if( obj == null )tkv.setKeyValue( this,"vis.ips",false );
    }
    
    public void setTopologySelection( Object sel )
    {
        super.setTopologySelection( sel );
        NSTopology t = netlab.getTopologyController().getNSTopology();
        List traf = new ArrayList();
        if( selection instanceof List )
        {
            for( Iterator links = ((List)selection).iterator();links.hasNext();)
            {
                List l = t.findAggregates( (NSLink)links.next(),LinkTraffic.class );
                // Removing what is already gathered before adding means a generator shared by
                // several selected links appears once. For example, [tg1,tg2] and [tg1,tg3] give
                // [tg1,tg2,tg3].
                l.removeAll( traf );
                traf.addAll( l );
            }
        } else if( selection instanceof NSLink )
            traf.addAll( t.findAggregates( (NSObject)selection,LinkTraffic.class ) );
        
        // Any other selection leaves traf empty, which clears tc's content.
        tkv.setKeyValue( tc,"content",traf );
    }
    
    public void openTrafficDialog( Object src )
    {
        if( !trafficDialogOpened )
        {
            netlab.add( trafficDialog );
            trafficDialogOpened = true;
        }
    }
    
    public void closeTrafficDialog()
    {
        netlab.remove( trafficDialog );
        trafficDialogOpened = false;
    }
    
    public String toString()
    {
        return "LinkPropertiesController["+super.toString()+"]";
    }
}
