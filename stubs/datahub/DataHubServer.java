package datahub;

import com.allezo.datahubrecord.beans.RecordEntrys;
import com.allezo.datahubrecord.beans.RecordResponse;
import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for DataHub's record-posting endpoint, POST /projects/{project}/topics/{topic}/shards,
 * on 127.0.0.1 and a free port. It checks the DATAHUB signature with its own key, keeps the
 * records whose ShardId is one of the topic's shards ("0" up to shardCount-1) and answers the
 * others as FailedRecords.
 */
public class DataHubServer {

    private final String accessId;
    private final String accessKey;
    private final int shardCount;
    private final Gson gson = new Gson();
    private final Map<String, List<RecordEntrys.RecordEntry>> kept = new HashMap<>();
    private final HttpServer server;

    public DataHubServer(String accessId, String accessKey, int shardCount) throws IOException {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.shardCount = shardCount;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/projects/", this::handle);
        server.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The records accepted so far for one project's topic.
     */
    public synchronized List<RecordEntrys.RecordEntry> getKept(String projectName, String topicName) {
        List<RecordEntrys.RecordEntry> records = kept.get(projectName + "/" + topicName);
        return records == null ? new ArrayList<>() : new ArrayList<>(records);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 6
                || !"topics".equals(parts[3]) || !"shards".equals(parts[5])) {
            answer(exchange, 404, error("NoSuchResource", "No such resource: " + path));
            return;
        }
        if (!authorization(exchange.getRequestMethod(), exchange.getRequestHeaders(), path)
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, error("Unauthorized", "The Authorization header does not match the request"));
            return;
        }
        RecordEntrys body = gson.fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), RecordEntrys.class);
        List<RecordResponse.FailedRecordsBean> failed = new ArrayList<>();
        List<RecordEntrys.RecordEntry> records = body.getRecords();
        for (int index = 0; index < records.size(); index++) {
            RecordEntrys.RecordEntry record = records.get(index);
            if (isShard(record.getShardId())) {
                keep(parts[2] + "/" + parts[4], record);
            } else {
                RecordResponse.FailedRecordsBean failure = new RecordResponse.FailedRecordsBean();
                failure.setIndex(index);
                failure.setErrorCode("InvalidShardId");
                failure.setErrorMessage("No shard " + record.getShardId() + " in topic " + parts[4]);
                failed.add(failure);
            }
        }
        RecordResponse response = new RecordResponse();
        response.setFailedRecordCount(failed.size());
        response.setFailedRecords(failed);
        answer(exchange, 200, gson.toJson(response));
    }

    private boolean isShard(String shardId) {
        for (int shard = 0; shard < shardCount; shard++) {
            if (String.valueOf(shard).equals(shardId)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void keep(String topicKey, RecordEntrys.RecordEntry record) {
        kept.computeIfAbsent(topicKey, key -> new ArrayList<>()).add(record);
    }

    /**
     * DataHub's string to sign: method, Content-Type, Date, the x-datahub- headers (lower-cased
     * name:value, sorted), then the resource path; signed with HMAC-SHA1 and Base64.
     */
    private String authorization(String method, Headers headers, String path) {
        TreeMap<String, String> dataHubHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase(Locale.US);
            if (name.startsWith("x-datahub-")) {
                dataHubHeaders.put(name, name + ":" + header.getValue().get(0));
            }
        }
        String stringToSign = method + "\n" + headers.getFirst("Content-Type") + "\n"
                + headers.getFirst("Date") + "\n" + String.join("\n", dataHubHeaders.values()) + "\n" + path;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            return "DATAHUB " + accessId + ":" + Base64.getEncoder().encodeToString(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String error(String errorCode, String errorMessage) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("ErrorCode", errorCode);
        error.put("ErrorMessage", errorMessage);
        return gson.toJson(error);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
