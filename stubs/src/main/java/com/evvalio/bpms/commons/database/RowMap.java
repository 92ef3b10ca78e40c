// Stand-in for the platform: one row of a query, its columns by name in the order of the query.
package com.evvalio.bpms.commons.database;

import java.util.LinkedHashMap;

public class RowMap extends LinkedHashMap<String, Object> {
}
