package net.dalbetix.ns;

/**
 * A virtual type whose members the test-bed may mix.
 */
public class NSSoftVType extends NSVType
{
}
