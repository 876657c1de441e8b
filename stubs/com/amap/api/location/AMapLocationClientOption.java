/* Stand-in for the AMap location SDK's client options (no registry serves it). */
package com.amap.api.location;

public class AMapLocationClientOption {
}
