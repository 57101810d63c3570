/*
 * Subclasses java.util.Random, adding only a no-argument constructor with Random's default
 * seeding.
 */
package app.common;

import java.util.Random;

public class RandomGenerator
extends Random
{
    public RandomGenerator()
    {
        super();
    }
}
