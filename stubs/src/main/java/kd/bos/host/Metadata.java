// Stand-in for the host platform (kd.bos): reads the application's metadata (entities, operation
// registry, convert rules, event subscriptions) and the registry of other applications' services.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, MainEntityType> ENTITIES = new HashMap<>();
    private static final JsonNode OPERATIONS = read("metadata/operations.json");
    private static final JsonNode CONVERTS = read("metadata/convert.json");
    private static final JsonNode EVENTS = read("metadata/events.json");
    private static final Properties SERVICES = new Properties();

    static {
        JsonNode entities = read("metadata/entities.json");
        for (Iterator<Map.Entry<String, JsonNode>> it = entities.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            MainEntityType type = new MainEntityType(e.getKey());
            declare(type, e.getValue());
            type.stringPk = "string".equals(e.getValue().path("pk").asText());
            ENTITIES.put(e.getKey(), type);
        }
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("services.properties")) {
            if (in != null) {
                SERVICES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Metadata() {
    }

    private static JsonNode read(String resource) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? MAPPER.createObjectNode() : MAPPER.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    private static void declare(EntityType type, JsonNode node) {
        for (String field : node.path("fields").asText().trim().split("\\s+")) {
            if (!field.isEmpty()) {
                int colon = field.indexOf(':');
                type.fields.put(colon < 0 ? field : field.substring(0, colon), colon < 0 ? "" : field.substring(colon + 1));
            }
        }
        node.path("refs").fields().forEachRemaining(r -> type.refs.put(r.getKey(), r.getValue().asText()));
        node.path("entries").fields().forEachRemaining(en -> {
            EntityType entry = new EntityType(en.getKey());
            declare(entry, en.getValue());
            type.entries.put(en.getKey(), entry);
        });
    }

    /** The entity's type; an entity absent from the metadata gets an empty (schemaless) type. */
    public static synchronized MainEntityType entity(String name) {
        return ENTITIES.computeIfAbsent(name, MainEntityType::new);
    }

    public static JsonNode operation(String entity, String opKey) {
        return OPERATIONS.path(entity).path(opKey);
    }

    public static JsonNode convertRule(String source, String target) {
        for (JsonNode rule : CONVERTS) {
            if (source.equals(rule.path("source").asText()) && target.equals(rule.path("target").asText())) {
                return rule;
            }
        }
        return null;
    }

    public static List<String> subscribers(String eventNumber) {
        List<String> classes = new ArrayList<>();
        EVENTS.path(eventNumber).forEach(c -> classes.add(c.asText()));
        return classes;
    }

    public static String service(String key) {
        return SERVICES.getProperty(key);
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
