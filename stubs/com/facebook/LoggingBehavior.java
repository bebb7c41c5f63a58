// Stand-in for the Facebook SDK's LoggingBehavior: the kinds of SDK logging the app turns on.
package com.facebook;

public enum LoggingBehavior {
    DEVELOPER_ERRORS,
    GRAPH_API_DEBUG_INFO
}
