/*
 * Abstract base for the LAN and link element controllers; it adds a modelChanged that does nothing
 * and returns this.
 */
package net.dalbetix.netlab.client;

public abstract class LanLinkController extends ElementControllerBase
{
    public LanLinkController( NetlabClient netlab )
    {
        super( netlab );
    }

    public Controller modelChanged( Object context ){ return this;}

    public String toString()
    {
        return "LanLinkController["+super.toString()+"]";
    }

}
