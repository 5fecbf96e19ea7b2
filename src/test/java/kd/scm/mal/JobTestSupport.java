/*
 * Shared static helpers let the job tests seed the in-memory store from a file under example/, run
 * operations or publish events through the launcher, and read or edit stored records. Every helper
 * works on the one static Store, so a test must seed first, and later calls see each other's
 * writes.
 */
package kd.scm.mal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Events;
import kd.bos.host.Launcher;
import kd.bos.host.Query;
import kd.bos.host.Store;

/**
 * Runs jobs the way the launcher does: the store seeded from a data file under example/, the
 * operation or event run through the registry.
 */
public abstract class JobTestSupport {
    /**
     * Builds the path under example/ and wraps the checked IOException, so JUnit setup methods
     * need no throws clause.
     */
    protected static void seed(String exampleFile) {
        try {
            Store.seedFile("example/" + exampleFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs an operation on the given ids ("1,2" or "all") with name=value option variables. */
    protected static OperationResult run(String entity, String opKey, Object ids, String... variables) {
        // String.valueOf lets a Long such as 9101 and a text list such as "9101,9102" both reach
        // the launcher as the same kind of id text.
        return Launcher.operate(entity, opKey, String.valueOf(ids), variables);
    }

    /** Publishes an entity event with the given business keys; returns the subscriber's value. */
    protected static Object event(String eventNumber, String... businessKeys) {
        // Each publish takes a fresh event id from Store.newId, so repeated events in one test
        // never share an id.
        return Events.publish(new EntityEvent(Store.newId(), eventNumber, Arrays.asList(businessKeys)));
    }

    protected static DynamicObject rec(String entity, Object id) {
        return Store.find(entity, id);
    }

    protected static List<DynamicObject> all(String entity) {
        // A null filter is passed, so every row of the entity is loaded.
        return Query.load(entity, null);
    }

    /** Changes fields of a stored record: put("mal_param", 1, "malversion", false). */
    protected static void put(String entity, Object id, Object... fieldValues) {
        // Pairs are read two at a time, so the array must have even length; an odd count fails on
        // fieldValues[i + 1]. The record is written back once, after all pairs are set.
        DynamicObject obj = Store.find(entity, id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        Store.put(obj);
    }

    protected static String errors(OperationResult result) {
        // Joins every error and validation message with " | ", so an empty string means none;
        // tests compare this text whole or with contains.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining(" | "));
    }

    protected static List<String> values(List<DynamicObject> rows, String field) {
        List<String> out = new ArrayList<>();
        // One entry per row in collection order, so tests can index by row position.
        rows.forEach(r -> out.add(r.getString(field)));
        return out;
    }
}
