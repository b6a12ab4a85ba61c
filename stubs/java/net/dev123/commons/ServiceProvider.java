// Stand-in for net.dev123's ServiceProvider: the microblog service whose text rules apply.
package net.dev123.commons;

public enum ServiceProvider {
    Sina
}
