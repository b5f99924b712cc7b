/*
 * Runs every job of a driver against a search server: Example es|hw host:port [user password]
 */
package kd.ai.vdb.example;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBHost;
import kd.ai.vdb.drivers.common.VDBBOSESClient;
import kd.ai.vdb.drivers.es.ES68Client;
import kd.ai.vdb.drivers.hw.HWOS13Client;
import kd.ai.vdb.filterImpl.EqualFilter;
import kd.ai.vdb.filterImpl.TextMatchFilter;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

public class Example {
    public static void main(String[] args) {
        // Any first argument other than "hw" selects ES68Client.
        VDBBOSESClient client = "hw".equals(args[0]) ? new HWOS13Client() : new ES68Client();
        // "localhost:9200" splits into host "localhost" and port 9200; an argument without a colon
        // has no host[1] and throws.
        String[] host = args[1].split(":");
        // User and password are used only when both are given (more than three arguments); with a
        // single extra argument both stay null. The one host always uses plain http.
        client.connect(new VDBClientConfig(args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null,
                new VDBHost(host[0], Integer.parseInt(host[1]), false)));
        System.out.println("features: " + client.getFeatures());

        // The mapping gets a STRING tag, a text title tokenized with MAX_WORD, and a
        // three-dimensional cosine vector; each document below gives three numbers for vec.
        client.createCollection(new CollectionMeta("books", new FieldMeta("tag", DataType.STRING),
                FieldMeta.text("title", TokenizeType.MAX_WORD), new VectorFieldMeta("vec", DataType.DOUBLE, 3, VectorSimilarity.COSINE)));
        // year is added to the existing mapping, so the collection read back just below lists four
        // fields.
        client.addFields("books", new FieldMeta("year", DataType.INT));
        for (FieldMeta field : client.getCollection("books").getFields()) {
            System.out.println("field " + field.getName() + ": " + field.getDataType());
        }

        // LinkedHashMap keeps ids 1, 2 and 3 in this order in the bulk body.
        Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
        docs.put("1", Map.of("tag", "novel", "title", "The red apple", "vec", List.of(1.0, 0.0, 0.0)));
        docs.put("2", Map.of("tag", "novel", "title", "A green apple", "vec", List.of(0.6, 0.8, 0.0)));
        docs.put("3", Map.of("tag", "novel", "title", "Red roses", "vec", List.of(0.0, 0.6, 0.8)));
        // insert refreshes the index, so the searches right after already see these documents.
        client.insert("books", docs);

        System.out.println("vector search, tag = novel:");
        // The query vector's cosine with docs 1, 2 and 3 is 0.8, 0.96 and 0.36. Each printed hit
        // carries _id and _score beside its source fields.
        client.search("books", "vec", new double[]{0.8, 0.6, 0.0}, 3, new EqualFilter("tag", "novel")).forEach(System.out::println);
        System.out.println("filter query, title matches 'red':");
        // Prints at most 10 documents matched by the text filter, in the same form.
        client.query("books", new TextMatchFilter("title", "red", true, TokenizeType.NONE), 10).forEach(System.out::println);
        // Closes the connection only when the driver's canBeClose allows it.
        client.close();
        // BOSESClientManager keeps the shared client open
        System.exit(0);
    }
}
