package net.dalbetix.ns;

import java.io.Serializable;
import java.util.List;

/**
 * A thing of the drawing that the NS script spells out as several objects, such as traffic.
 */
public interface NSAggregate extends Serializable
{
  /** True when the aggregate joins the object. */
  boolean concerns(NSObject nso);

  /** The NSObjects that stand for the aggregate in the NS script. */
  List flatten();
}
