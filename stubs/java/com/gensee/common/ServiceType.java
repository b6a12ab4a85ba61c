// Stand-in for the Gensee live-class SDK's ServiceType: the kind of live service to join.
package com.gensee.common;

public enum ServiceType {
    WEBCAST
}
