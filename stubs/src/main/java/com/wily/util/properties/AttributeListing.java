// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.util.properties;

/** A probe's attributes; the extension reads none. */
public class AttributeListing {
}
