package net.dalbetix.ns;

/**
 * A virtual type whose members the test-bed may not mix.
 */
public class NSHardVType extends NSVType
{
}
