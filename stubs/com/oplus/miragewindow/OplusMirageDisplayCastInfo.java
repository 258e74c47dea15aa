// Stand-in for the maker's mirage cast info, handed to the observer when a cast starts.
package com.oplus.miragewindow;

public class OplusMirageDisplayCastInfo {
}
