/*
 * Manages the element for a point-to-point link between two interfaces. setElement copies the
 * element's model into nsl and relays changes of the link and of both member interfaces as
 * "nsl."-prefixed keys. Together with the key dependencies, this ties the tooltip to the link.
 * tooltip lists the full name, each end's node name and IPv4 address, and the left member's pipe
 * values. delete removes the element, the link and every LinkTraffic aggregate found for it.
 */
package net.dalbetix.netlab.client;

import java.awt.Font;
import java.awt.Image;
import java.util.Iterator;
import java.util.List;

import net.dalbetix.ns.LinkTraffic;
import net.dalbetix.ns.NSAggregate;
import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLink;
import net.dalbetix.ns.NSObject;
import net.dalbetix.ns.NSTopology;

import eltanor.EltanorKeyValueObserver;

public class LinkController extends LanLinkController
{
    public static final String DEFAULT_LINK_NAME = "link";
    
    public NSLink nsl;
    
    public LinkController( NetlabClient netlab )
    {
        super( netlab );
        tkv.addKeyDependency( this, "nsl","nsobject" );
        tkv.addKeyDependency( this, "icon","netlab" );
        tkv.addKeyDependency( this,"tooltip","nsl" );
    }
    
    public Image getIcon(){ return netlab.getImageManager().getObjectImage( "link-none" );}
    
    public void delete( Object ec )
    {
        TopologyController tc = netlab.getTopologyController();
        NSLink link = (NSLink)netlab.getProperty( ec,"model" );
        tc.getNamer().remove( link.getName() );
        netlab.remove( ec );
        tc.removeNSObject( link );
        
        NSTopology topo = tc.getNSTopology();
        // Traffic generators tied to this link are removed with it. Each one that is an NSObject
        // also frees its name in the topology's namer.
        List l = topo.findAggregates( link,LinkTraffic.class );
        for( Iterator iter = l.iterator();iter.hasNext();)
        {
            NSAggregate aggr = (NSAggregate)iter.next();
            topo.removeAggregate( aggr );
            if( aggr instanceof NSObject )topo.getNamer().remove( ((NSObject)aggr).getName() );
        }
    }
    
    public Object copyElement( NSObject no ){ return null;}
    public boolean verifyElement( ProgressController pc,Object ec ){ return true;}
    
    public void menuProperties( Object comp )
        throws Exception
    {
        showView( netlab.getParent( comp ) );
    }
    
    public void setElement( Object ecomp )
    {
        // Allows one binding per controller: once nsl is set, a second call throws.
        if( nsl != null )throw new IllegalStateException();
        super.setElement( ecomp );
        tkv.setKeyValue( this,"nsl",nsobject );
        // Changes on the link arrive here as "nsl.<key>", and the dependency of tooltip on nsl
        // ties them to the tooltip.
        tkv.observeKeyValue( nsl,"",new EltanorKeyValueObserver() {
                public void observedKeyValue( Object obj,String key,int flags,Object oldValue,Object newValue )
                {
			tkv.notifyKeyValue( LinkController.this,"nsl." + key,flags,oldValue,newValue );
                }
            });
        // Member changes are re-sent on the link as "leftMember.<key>" or "rightMember.<key>". The
        // observer above then forwards them here with "nsl." in front, so the tooltip
        // refreshes when either side's address or pipe changes.
        tkv.observeKeyValue( nsl.getLeftMember(),"",new EltanorKeyValueObserver() {
                public void observedKeyValue( Object obj,String key,int flags,Object oldValue,Object newValue )
                {
                    tkv.notifyKeyValue( nsl,"leftMember." + key,flags,oldValue,newValue );
                }
            });
        tkv.observeKeyValue( nsl.getRightMember(),"",new EltanorKeyValueObserver() {
                public void observedKeyValue( Object obj,String key,int flags,Object oldValue,Object newValue )
                {
                    tkv.notifyKeyValue( nsl,"rightMember." + key,flags,oldValue,newValue );
                }
            });
    }
    
    public String tooltip()
    {
        String tip = "";
        if( nsl == null )return tip;
        
        String fullname = nsl.getName().toString();
        String name = nsl.getName().toShortString( netlab.getShortNameLength() );
        
        NSInterface l = nsl.getLeftMember();
        NSInterface r = nsl.getRightMember();
        // Addresses are read through key paths into each member's IPv4Address key. An empty string
        // leaves that end out of the tip.
        String laddr = (String)tkv.getKeyValue( nsl,"leftMember.IPv4Address" );
        String raddr = (String)tkv.getKeyValue( nsl,"rightMember.IPv4Address" );
        
        if( fullname.length() > name.length() )
            tip = tip+"  "+fullname;
        // For example, a left node named n1 with address A adds "  n1:A"; the name is that of the
        // object owning the interface.
        if( !"".equals( laddr ) )
            tip = tip+"  "+l.getNSObject().getName()+":"+laddr;
        if( !"".equals( raddr ) )
            tip = tip+"  "+r.getNSObject().getName()+":"+raddr;
        
        // Only the left member's pipe is shown. Values not above zero are skipped, and a loss rate
        // of 0.5, for example, prints "  PLR: 50.0%".
        if( l.getBandwidth() > 0 )
            tip = tip+"  BW: "+InterfacePropertiesController.BW_FORMATTER.stringForObjectValue(
                    netlab,null,new Long( l.getBandwidth() ) );
        if( l.getLatency() > 0 )
            tip = tip+"  Lat: "+l.getLatency()+"ms";
        if( l.getLossRate() > 0 )
            tip = tip+"  PLR: "+l.getLossRate()*100+"%";
        
        Font font;
        // With nothing collected, the tip is "(default config)" in the tooltip font; otherwise it
        // gets two trailing spaces and the plain font. tooltipFont is set either way, but not when
        // nsl is null.
        if( tip.length() == 0 ){
            tip = "  (default config)  ";
            font = netlab.getTooltipFont();
        } else {
            tip = tip+"  ";
            font = netlab.getPlainFont();
        }
        
        tkv.setKeyValue( this,"tooltipFont",font );
        return tip;
    }
    
    public String toString()
    {
        return "LinkController["+super.toString()+"; nsl="+nsl+"; tooltipFont="+tooltipFont+"]";
    }
    
}
