/*
 * Builds and manages the toggle-button element that stands for a LAN in the topology view.
 * triggeredBy handles a new drop and copyElement an existing model. Both store an NSLan as the
 * element's "model" and run primeComponent, which sets the look, binds text, icon, tooltip and
 * tooltip font to this controller's keys, wires the handlers and registers the LAN with the
 * topology controller. setElement then copies the model into nsl, so tooltip can read the template
 * interface's pipe values. delete undoes the registration and drops the LAN's interface elements.
 */
package net.dalbetix.netlab.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSObject;

import eltanor.Eltanor;
import eltanor.EltanorDragSource;
import eltanor.EltanorDragSourceBase;
import eltanor.EltanorKeyValueObserver;

public class LanController extends LanLinkController
    implements ElementController
{
    private static final String DEFAULT_LAN_NAME = "Modem";
    /**
     * Starting a drag clears the element's selected flag and drags the element itself.
     */
    private static final EltanorDragSource DRAG_SOURCE = new EltanorDragSourceBase()
        {
            public Object dragStart( Eltanor eltanor,Object ec )
            {
                eltanor.setBoolean( ec,"selected",false );
                return ec;
            }
        };

    public NSLan nsl;
    
    public LanController( NetlabClient netlab )
    {
        super( netlab );
        tkv.addKeyDependency( this, "nsl","nsobject" );
        tkv.addKeyDependency( this, "icon","netlab" );
        tkv.addKeyDependency( this, "tooltip","nsl" );
    }
    
    public Image getIcon(){ return netlab.getImageManager().getObjectImage( "node-m" );}
    public void showView( Object eco )throws Exception{ netlab.showView( eco );}
    
		public Controller modelChanged( Object context ){ return this;}
		
    private void primeComponent( Object ec )
        throws Exception
    {
        TopologyController tc = netlab.getTopologyController();
        NSLan lan = (NSLan)netlab.getProperty( ec,"model" );
        String name = netlab.getString( ec,"name" );
        // A missing name, or the bare "nslan", gets a numbered name from the object counter, for
        // example "nslan-4" when the counter yields 4. Any other name is kept.
        if( name == null || "nslan".equals( name ) )
            netlab.setString( ec,"name","nslan-"+tc.incrementObjectCount() );
        
        netlab.setDelegate( ec,"dragsrc",DRAG_SOURCE );
        netlab.setColor( ec,"background",NetlabClient.LAN_COLOR );
        netlab.setColor( ec,"foreground",Color.white );
        netlab.setChoice( ec,"style","round" );
        netlab.setBoolean( ec,"usegradient",true );
    
        // The "@" bindings make the element take its text, icon, tooltip and tooltip font from
        // this controller's shortName, icon, tooltip and tooltipFont keys.
        netlab.bindAttribute( ec,"text","@shortName",this );
        netlab.bindAttribute( ec,"icon","@icon",this );
        netlab.bindAttribute( ec,"tooltip","@tooltip",this );
        netlab.bindAttribute( ec,"tooltipfont","@tooltipFont",this );
        
        netlab.setString( ec, "proximitytooltip", "Drag wire to connect objects" );
        
        // Action and focus both go to netlab's elementAction. Connect comes back to gotConnect
        // here, and delete goes to netlab's deleteNSObject.
        netlab.setMethod( ec,"action","elementAction(this)",ec,netlab );
        netlab.setMethod( ec,"focusgained","elementAction(this)",ec,netlab );
        netlab.setMethod( ec,"connect","gotConnect(connector, connectee)",ec,this );
        netlab.setMethod( ec,"delete","deleteNSObject(this)",ec,netlab );
        
        netlab.putProperty( ec,"nsocontroller",this );
        netlab.putProperty( ec,"view","lanproperties.xml" );
        netlab.putProperty( ec,"controller","net.dalbetix.netlab.client.LanPropertiesController" );
        
        netlab.setInteger( ec,"proximity", 27 );
    
        netlab.add( ec,netlab.parse( "lanmenu.xml",this ) );
    
        // This runs on every priming, so each call to triggeredBy or copyElement adds the LAN to
        // the topology controller.
        tc.addNSObject( lan );
    }
    

    public Controller triggeredBy( Object ec )
        throws Exception
    {
        TopologyController tc = netlab.getTopologyController();
        NSLan lan;
        // A fresh drop has no model yet, so a new NSLan gets a name suggested from "Modem". An
        // existing model has its name put into the namer so that later suggestions avoid it.
        if( (lan = (NSLan)netlab.getProperty( ec,"model" )) == null )
        {
            lan = new NSLan();
            lan.setName( tc.getNamer().suggest( DEFAULT_LAN_NAME ) );
            netlab.putProperty( ec,"model",lan );
        } else {
            tc.getNamer().put( lan.getName() );
        }
        
        primeComponent( ec );
        tkv.setKeyValue( this,"element",ec );
        showView( ec );
        netlab.requestFocus( ec );
        return this;
    }


    public void gotConnect( Object from,Object to )
        throws Exception
    {
        netlab.gotConnect( from,to );
    }

    /**
     * The LAN's name is freed first. Then every interface component of this LAN whose node
     * removeMember reports as a member is removed. Finally the LAN leaves the topology.
     */
    public void delete( Object ec )
    {
        TopologyController controller = netlab.getTopologyController();
        NSLan lan = (NSLan)netlab.getProperty( ec,"model" );
        // Read before the element is removed, while it still has its parent.
        Object topo = netlab.getParent( ec );
        controller.getNamer().remove( lan.getName() );
        netlab.remove( ec );
        Object[] comps = netlab.getItems( topo );
        for( int i = 0; i < comps.length; ++i )
        {
            NSObject nsi = (NSObject)netlab.getProperty( comps[i],"model" );
            // Matches by identity: only interface elements whose "lan" property is this same NSLan
            // object.
            if( nsi instanceof NSInterface && netlab.getProperty( comps[i],"lan" ) == lan )
            {
                if( lan.removeMember( (NSNode)((NSInterface)nsi).getNSObject() ) )
                    netlab.remove( comps[i] );
            }
        }
        controller.removeNSObject( lan );
    }

    public Object copyElement( NSObject model )
        throws Exception
    {
        // Unlike triggeredBy, this neither records the name in the namer nor shows or focuses the
        // view; it only returns the primed element.
        Object ec = netlab.create( "togglebutton" );
        netlab.putProperty( ec, "model", model );
        primeComponent( ec );
        tkv.setKeyValue( this,"element",ec );
        return ec;
    }
    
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
        tkv.observeKeyValue( nsl,"",new EltanorKeyValueObserver() {
                public void observedKeyValue( Object obj,String key,int flags,Object oldValue,Object newValue )
                {
			tkv.notifyKeyValue( LanController.this,"nsl." + key,flags,oldValue,newValue );
                }
            });
    }
    
    public String tooltip()
    {
        String tip = "";
        if( nsl != null )
        {
            String fullname = nsl.getName().toString();
            String name = nsl.getName().toShortString( netlab.getShortNameLength() );
	    // The full name is added only when the short form is shorter than it.
	    if( fullname.length() > name.length() )
	        tip = tip+"  "+fullname;
            // Pipe values come from the LAN's template interface. As for interfaces, non-positive
            // values are left out, and an empty tip becomes "(default config)" in the tooltip
            // font.
            if( nsl.getTemplateInterface().getBandwidth() > 0 )
                tip = tip+"  BW: "+InterfacePropertiesController.BW_FORMATTER.stringForObjectValue(
                        netlab,null,new Long( nsl.getTemplateInterface().getBandwidth() ) );
            if( nsl.getTemplateInterface().getLatency() > 0 )
                tip = tip+"  Lat: "+nsl.getTemplateInterface().getLatency()+"ms";
            if( nsl.getTemplateInterface().getLossRate() > 0 )
                tip = tip+"  PLR: "+nsl.getTemplateInterface().getLossRate()*100+"%";
    
            Font font;
            if( tip.length() == 0 ){
                tip = "  (default config)  ";
                font = netlab.getTooltipFont();
            } else {
                tip = tip+"  ";
                font = netlab.getPlainFont();
            }
    
            tkv.setKeyValue( this,"tooltipFont",font );
        }
        return tip;
    }
    
    public String toString()
    {
        return "LanController[]";
    }
}
