/*
 * Controls the view element for one interface of a node on a LAN. setElement copies nsobject into
 * nsi after super.setElement, and re-publishes each change of the interface as an "nsi."-prefixed
 * key on this controller. The key dependencies set in the constructor tie tooltip to nsi. delete
 * detaches the interface's node from the LAN held in the element's "lan" property, then removes
 * the element.
 */
package net.dalbetix.netlab.client;

import java.awt.Font;

import net.dalbetix.ns.NSInterface;
import net.dalbetix.ns.NSLan;
import net.dalbetix.ns.NSNode;
import net.dalbetix.ns.NSObject;

import eltanor.EltanorKeyValueObserver;

public class InterfaceController extends ElementControllerBase
{
    public NSInterface nsi;
    
    public InterfaceController( NetlabClient netlab )
    {
        super( netlab );
        // Chains the keys: nsi depends on nsobject, and tooltip depends on nsi.
        tkv.addKeyDependency( this, "nsi","nsobject" );
        tkv.addKeyDependency( this,"tooltip","nsi" );
    }
    
    public String shortName(){ return "";}
    public void showView( Object eco )throws Exception{ netlab.showView( eco );}
    public Controller setView( Object eco ){ return this;}
    
    public Controller triggeredBy( Object ec )
        throws Exception
    {
        return this;
    }
    
        public Controller modelChanged( Object context ){ return this;}
    
    public void delete( Object ec )
    {
        // Expects the element's "lan" property to hold an NSLan and nsi to be set. The node that
        // owns the interface, not the interface itself, is what leaves the LAN.
        NSLan lan = (NSLan)netlab.getProperty( ec,"lan" );
        lan.removeMember( (NSNode)nsi.getNSObject() );
        netlab.remove( ec );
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
        // Allows one binding per controller: once nsi is set, a second call throws.
        if( nsi != null )throw new IllegalStateException();
        super.setElement( ecomp );
        tkv.setKeyValue( this,"nsi",nsobject );
        tkv.observeKeyValue( nsi,"",new EltanorKeyValueObserver() {
                public void observedKeyValue( Object obj,String key,int flags,Object oldValue,Object newValue )
                {
			tkv.notifyKeyValue( InterfaceController.this,"nsi." + key,flags,oldValue,newValue );
                }
            });
    }
    
    public String tooltip()
    {
        // Pipe values not above zero are left out, including the -1 empty value. If nothing is
        // left, the tip becomes "(default config)" in the tooltip font. Setting tooltipFont is a
        // side effect of this method, and a null nsi returns "" without touching the font.
        String tip = "";
        if( nsi != null) {
            if( nsi.getBandwidth() > 0 )
                tip = tip+"  BW: "+InterfacePropertiesController.BW_FORMATTER.stringForObjectValue(
                        netlab,null,new Long( nsi.getBandwidth() ) );
            if( nsi.getLatency() > 0 )
                tip = tip+"  Lat: "+nsi.getLatency()+"ms";
            if( nsi.getLossRate() > 0 )
                tip = tip+"  PLR: "+nsi.getLossRate()*100+"%";
        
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
        return "InterfaceController[]";
    }
}
