// Stand-in for Baidu Location SDK's com.baidu.location.LocationClientOption (not served by any registry).
// The callers only pass the default option back to the service, so it carries no settings.
package com.baidu.location;

public class LocationClientOption {
}
