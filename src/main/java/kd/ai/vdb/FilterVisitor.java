/*
 * One visit overload per filter class; each filter's accept calls the overload for its own class,
 * so a visitor such as a driver's query builder yields one T per filter kind.
 */
package kd.ai.vdb;

import kd.ai.vdb.filterImpl.BoolFilter;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.InFilter;
import kd.ai.vdb.filterImpl.RangeFilter;
import kd.ai.vdb.filterImpl.TextMatchFilter;
import kd.ai.vdb.filterImpl.VectorFilter;

public interface FilterVisitor<T> {
    T visit(EqualFilter filter);

    T visit(InFilter filter);

    T visit(RangeFilter filter);

    T visit(TextMatchFilter filter);

    T visit(BoolFilter filter);

    T visit(VectorFilter filter);
}
