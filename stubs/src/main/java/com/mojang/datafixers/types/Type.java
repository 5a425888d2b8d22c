// Stand-in for DataFixerUpper's class (used by Minecraft 1.21.1): a data-fixer type; callers pass null.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
