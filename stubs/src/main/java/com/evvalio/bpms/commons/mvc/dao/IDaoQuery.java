// Stand-in for the platform: a query on the rows of a DAO's table.
package com.evvalio.bpms.commons.mvc.dao;

import java.util.List;

public interface IDaoQuery<T> {
    List<T> list();

    IDaoQuery<T> orderBy(String field);

    IDaoQuery<T> asc();

    IDaoQuery<T> desc();

    List<T> list(int firstRow, int rowCount);
}
