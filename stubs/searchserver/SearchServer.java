/*
 * Stand-in for the Elasticsearch 8 and Huawei CSS OpenSearch 1.3 servers, in memory on 127.0.0.1,
 * for the tests and the README example. Usage: SearchServer port version plugins|- [user password]
 */
package searchserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SearchServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String version;
    private final String[] plugins;
    private final String authorization;
    private final Map<String, Map<String, Object>> mappings = new HashMap<>();
    private final Map<String, Map<String, Map>> docs = new HashMap<>();
    private HttpServer server;

    public SearchServer(String version, String user, String password, String... plugins) {
        this.version = version;
        this.plugins = plugins;
        this.authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        String[] plugins = "-".equals(args[2]) ? new String[0] : args[2].split(",");
        SearchServer server = new SearchServer(args[1], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null, plugins);
        System.out.println("search server " + args[1] + " listening on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\"");
                throw new Failure(401, "security_exception", "missing authentication credentials");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1).split("/"), body);
        } catch (IOException | RuntimeException e) {
            Failure f = e instanceof Failure ? (Failure) e : new Failure(400, "parse_exception", String.valueOf(e));
            status = f.status;
            answer = Map.of("error", f.info(), "status", f.status);
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(String method, String[] path, String body) throws IOException {
        String action = path.length > 1 ? path[1] : "";
        switch (path[0]) {
            case "":
                return Map.of("version", Map.of("number", version));
            case "_cat":
                // Every _cat path gets the plugin list as a JSON array, whatever the endpoint or
                // format; Elasticsearch's _cat APIs answer per endpoint, in plain text unless JSON
                // is requested.
                return Arrays.stream(plugins).map(p -> Map.of("name", "node-1", "component", p, "version", version)).collect(Collectors.toList());
            case "_bulk":
                return bulk(body.split("\n"));
            default:
        }
        String index = path[0];
        if ("PUT".equals(method) && action.isEmpty()) {
            if (mappings.containsKey(index)) {
                throw new Failure(400, "resource_already_exists_exception", "index [" + index + "] already exists");
            }
            Map<String, Object> mapping = new HashMap<>((Map) MAPPER.readValue(body, Map.class).getOrDefault("mappings", Map.of()));
            mapping.put("properties", putFields(new LinkedHashMap<>(), (Map) mapping.getOrDefault("properties", Map.of())));
            mappings.put(index, mapping);
            docs.put(index, new LinkedHashMap<>());
            return Map.of("acknowledged", true);
        }
        Map<String, Object> mapping = mapping(index);
        if ("_mapping".equals(action) && "PUT".equals(method)) {
            putFields((Map) mapping.get("properties"), (Map) MAPPER.readValue(body, Map.class).get("properties"));
            return Map.of("acknowledged", true);
        }
        if ("_mapping".equals(action)) {
            return Map.of(index, Map.of("mappings", mapping));
        }
        if ("_search".equals(action)) {
            return search(index, MAPPER.readValue(body, Map.class));
        }
        // An existing index gets 400 here for anything but mapping and search requests, HEAD and
        // GET on the index included, while Elasticsearch answers HEAD on an existing index with
        // 200.
        throw new Failure(400, "illegal_argument_exception", "no handler for [" + method + "] " + action);
    }

    private Map<String, Object> mapping(String index) {
        if (!mappings.containsKey(index)) {
            throw new Failure(404, "index_not_found_exception", "no such index [" + index + "]");
        }
        return mappings.get(index);
    }

    /** A HW vector field is stored as the server gives it back: dimension as a string, with a dim_type. */
    private static Map<String, Map> putFields(Map<String, Map> properties, Map<String, Map> fields) {
        fields.forEach((name, field) -> {
            Map<String, Object> stored = new LinkedHashMap<>(field);
            if ("vector".equals(stored.get("type"))) {
                stored.put("dimension", String.valueOf(stored.get("dimension")));
                stored.putIfAbsent("dim_type", "float");
            }
            properties.put(name, stored);
        });
        return properties;
    }

    private Object bulk(String[] lines) throws IOException {
        List<Object> items = new ArrayList<>();
        boolean errors = false;
        for (int i = 0; i + 1 < lines.length; i += 2) {
            // Each action line is read as index; the create, update and delete actions
            // Elasticsearch also takes in a bulk body are not handled.
            Map<String, Object> action = (Map) MAPPER.readValue(lines[i], Map.class).get("index");
            Map<String, Object> item = new LinkedHashMap<>(action);
            try {
                String index = (String) action.get("_index");
                Map<String, Object> doc = MAPPER.readValue(lines[i + 1], Map.class);
                checkDoc(mapping(index), doc);
                docs.get(index).put(String.valueOf(action.get("_id")), doc);
                item.put("status", 201);
            } catch (Failure f) {
                errors = true;
                item.put("status", f.status);
                item.put("error", f.info());
            }
            items.add(Map.of("index", item));
        }
        // took is always 1 in this bulk answer rather than the measured time Elasticsearch
        // reports.
        return Map.of("took", 1, "errors", errors, "items", items);
    }

    private static void checkDoc(Map<String, Object> mapping, Map<String, Object> doc) {
        Map<String, Map> properties = (Map) mapping.get("properties");
        doc.forEach((name, value) -> {
            Map field = properties.get(name);
            // A field missing from a non-strict mapping is stored in the document but never added
            // to the mapping, unlike Elasticsearch's dynamic mapping, which adds it.
            if (field == null && "strict".equals(String.valueOf(mapping.get("dynamic")))) {
                throw new Failure(400, "strict_dynamic_mapping_exception",
                        "mapping set to strict, dynamic introduction of [" + name + "] within [_doc] is not allowed");
            }
            Object dims = field == null ? null : field.getOrDefault("dims", field.get("dimension"));
            if (dims != null && (!(value instanceof List) || ((List) value).size() != Integer.parseInt(dims.toString()))) {
                throw new Failure(400, "mapper_parsing_exception", "field [" + name + "] must be a vector of [" + dims + "] dimensions");
            }
        });
    }

    private Object search(String index, Map<String, Object> request) {
        Map query = (Map) request.getOrDefault("query", Map.of("match_all", Map.of()));
        List<Map<String, Object>> hits = new ArrayList<>();
        docs.get(index).forEach((id, doc) -> {
            Double score = score(query, doc);
            if (score != null) {
                hits.add(Map.of("_index", index, "_id", id, "_score", score, "_source", doc));
            }
        });
        hits.sort(Comparator.comparingDouble(hit -> -(Double) hit.get("_score")));
        int size = Math.min(hits.size(), ((Number) request.getOrDefault("size", 10)).intValue());
        return Map.of("hits", Map.of("total", Map.of("value", hits.size()), "hits", hits.subList(0, size)));
    }

    /** The query's score for the document, or null when it does not match. */
    private static Double score(Map<String, Object> query, Map doc) {
        String type = query.keySet().iterator().next();
        Map<String, Object> body = (Map) query.get(type);
        String field = body.keySet().stream().filter(k -> !"boost".equals(k)).findFirst().orElse("");
        Map<String, Object> spec = body.get(field) instanceof Map ? (Map) body.get(field) : Map.of();
        Object value = doc.get(field);
        Double score;
        switch (type) {
            case "match_all":
                score = 1.0;
                break;
            case "term":
                score = matches(value, spec.get("value")) ? 1.0 : null;
                break;
            case "terms":
                score = ((List) body.get(field)).stream().anyMatch(v -> matches(value, v)) ? 1.0 : null;
                break;
            case "range":
                score = value != null && bound(value, spec.get("from"), spec.get("include_lower"), 1)
                        && bound(value, spec.get("to"), spec.get("include_upper"), -1) ? 1.0 : null;
                break;
            case "match":
                score = match(value, spec);
                break;
            case "bool":
                score = bool(body, doc);
                break;
            case "script_score":
                // Negative script results are kept as scores here, whereas Elasticsearch rejects a
                // script_score that returns a negative score.
                score = score((Map) body.get("query"), doc) == null ? null : new Painless((Map) body.get("script"), doc).score();
                break;
            default:
                throw new Failure(400, "parsing_exception", "unknown query [" + type + "]");
        }
        Object boost = body.containsKey("boost") ? body.get("boost") : spec.getOrDefault("boost", 1.0);
        return score == null ? null : score * ((Number) boost).doubleValue();
    }

    private static boolean matches(Object value, Object term) {
        if (value instanceof List) {
            return ((List<?>) value).stream().anyMatch(v -> matches(v, term));
        }
        return value != null && compare(value, term) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bound(Object value, Object bound, Object inclusive, int sign) {
        if (bound == null) {
            return true;
        }
        int c = compare(value, bound) * sign;
        return c > 0 || c == 0 && !Boolean.FALSE.equals(inclusive);
    }

    private static Double match(Object value, Map<String, Object> spec) {
        if (value == null) {
            return null;
        }
        Set<String> words = tokens(value.toString());
        Set<String> terms = tokens(spec.get("query").toString());
        long found = terms.stream().filter(words::contains).count();
        boolean all = "AND".equalsIgnoreCase(String.valueOf(spec.get("operator")));
        // The score is the count of query words found, split on anything not a letter or digit and
        // lowercased, not Elasticsearch's BM25 relevance from the field's analyzer.
        return found == 0 || all && found < terms.size() ? null : (double) found;
    }

    private static Set<String> tokens(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(t -> !t.isEmpty()).collect(Collectors.toSet());
    }

    private static Double bool(Map<String, Object> body, Map doc) {
        double total = 0;
        for (Object clause : (List) body.getOrDefault("must", List.of())) {
            Double score = score((Map) clause, doc);
            if (score == null) {
                return null;
            }
            total += score;
        }
        List should = (List) body.getOrDefault("should", List.of());
        boolean any = should.isEmpty() || body.containsKey("must");
        for (Object clause : should) {
            Double score = score((Map) clause, doc);
            if (score != null) {
                total += score;
                any = true;
            }
        }
        return any ? total : null;
    }

    private static class Failure extends RuntimeException {
        private final int status;
        private final String type;

        Failure(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }

        Map<String, Object> info() {
            return Map.of("type", type, "reason", getMessage());
        }
    }

    /** Evaluates a script: numbers, + - * / and parentheses, and vector functions of params.x, 'field' or doc[either]. */
    private static class Painless {
        private final String text;
        private final Map<String, Object> params;
        private final Map doc;
        private int pos;

        Painless(Map<String, Object> script, Map doc) {
            this.text = ((String) script.get("source")).replace(" ", "");
            this.params = (Map) script.getOrDefault("params", Map.of());
            this.doc = doc;
        }

        /** Null when the document lacks a vector the script reads. */
        Double score() {
            double value = sum();
            return Double.isNaN(value) ? null : value;
        }

        double sum() {
            double value = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                value = text.charAt(pos++) == '+' ? value + product() : value - product();
            }
            return value;
        }

        double product() {
            double value = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                value = text.charAt(pos++) == '*' ? value * factor() : value / factor();
            }
            return value;
        }

        double factor() {
            if (text.charAt(pos) == '-') {
                pos++;
                return -factor();
            }
            if (text.charAt(pos) == '(') {
                pos++;
                double value = sum();
                pos++;
                return value;
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (!Character.isLetter(token.charAt(0))) {
                return Double.parseDouble(token);
            }
            int end = text.indexOf(')', pos);
            String[] args = text.substring(pos + 1, end).split(",");
            pos = end + 1;
            return function(token, vector(args[0]), vector(args[1]));
        }

        private List<Number> vector(String arg) {
            String name = arg.replaceAll("^doc\\[|]$|'", "");
            Object value = name.startsWith("params.") ? params.get(name.substring(7)) : name;
            return (List<Number>) (value instanceof String ? doc.get(value) : value);
        }

        private static double function(String name, List<Number> a, List<Number> b) {
            if (a == null || b == null) {
                return Double.NaN;
            }
            double dot = 0, normA = 0, normB = 0, l2 = 0;
            for (int i = 0; i < a.size(); i++) {
                double x = a.get(i).doubleValue(), y = b.get(i).doubleValue();
                dot += x * y;
                normA += x * x;
                normB += y * y;
                l2 += (x - y) * (x - y);
            }
            switch (name) {
                case "cosineSimilarity":
                case "cosine":
                    return dot / Math.sqrt(normA * normB);
                case "dotProduct":
                case "innerproduct":
                    return dot;
                case "l2norm":
                case "euclidean":
                    return Math.sqrt(l2);
                default:
                    throw new Failure(400, "script_exception", "unknown function [" + name + "]");
            }
        }
    }
}
