/*
 * Stand-in for a Solana JSON-RPC server, which can't be reached here: a small server over HTTP on
 * loopback (JDK HttpServer) that does the work of the methods the app and the stand-in wallet call,
 * from its own state. getLatestBlockhash issues fresh blockhashes and remembers them;
 * getAccountInfo answers from the mint accounts in accounts.json beside this file;
 * sendTransaction accepts a transaction whose Ed25519 signatures verify over its message and
 * whose blockhash it issued; getSignatureStatuses reports accepted signatures as confirmed.
 */
package solana.rpc;

import com.funkatronics.encoders.Base58;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RpcStandIn implements Closeable {
    /** One compiled instruction: indices into the message's account keys, and its data. */
    public static final class Instruction {
        public final int program;
        public final int[] accounts;
        public final byte[] data;

        Instruction(int program, int[] accounts, byte[] data) {
            this.program = program;
            this.accounts = accounts;
            this.data = data;
        }
    }

    /** A legacy transaction read back from its wire form. */
    public static final class Transaction {
        public final List<byte[]> signatures = new ArrayList<>();
        public final List<String> accounts = new ArrayList<>();
        public final List<Instruction> instructions = new ArrayList<>();
        public byte[] message;
        public int requiredSignatures;
        public int readonlySigned;
        public int readonlyUnsigned;
        public String blockhash;
    }

    private static final byte[] ED25519_X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Set<String> blockhashes = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, byte[]> transactions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile long slot = 1_000;

    private RpcStandIn() throws IOException {
        try (InputStream data = RpcStandIn.class.getResourceAsStream("accounts.json")) {
            JSONArray mints = new JSONArray(new String(data.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < mints.length(); i++) {
                JSONObject mint = mints.getJSONObject(i);
                // The mint layout: no mint authority, supply, decimals, initialized, no freeze
                // authority.
                byte[] layout = ByteBuffer.allocate(82).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(0).put(new byte[32]).putLong(mint.getLong("supply"))
                        .put((byte) mint.getInt("decimals")).put((byte) 1).array();
                accounts.put(mint.getString("address"), new JSONObject()
                        .put("data", new JSONArray().put(Base64.getEncoder().encodeToString(layout)).put("base64"))
                        .put("executable", false)
                        .put("lamports", mint.getLong("lamports"))
                        .put("owner", mint.getString("owner"))
                        .put("rentEpoch", 0)
                        .put("space", layout.length));
            }
        } catch (JSONException error) {
            throw new IOException("accounts.json is malformed", error);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free loopback port. */
    public static RpcStandIn start() throws IOException {
        RpcStandIn rpc = new RpcStandIn();
        rpc.server.start();
        return rpc;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests have reached the server. */
    public int requests() {
        return requests.get();
    }

    /** The accepted transaction with this signature, or null. */
    public byte[] transaction(String signature) {
        return transactions.get(signature);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static Transaction parse(byte[] wire) {
        ByteBuffer in = ByteBuffer.wrap(wire);
        Transaction tx = new Transaction();
        int signatures = compact(in);
        for (int i = 0; i < signatures; i++) tx.signatures.add(bytes(in, 64));
        int start = in.position();
        tx.requiredSignatures = in.get() & 0xff;
        tx.readonlySigned = in.get() & 0xff;
        tx.readonlyUnsigned = in.get() & 0xff;
        int keys = compact(in);
        for (int i = 0; i < keys; i++) tx.accounts.add(Base58.encodeToString(bytes(in, 32)));
        tx.blockhash = Base58.encodeToString(bytes(in, 32));
        int instructions = compact(in);
        for (int i = 0; i < instructions; i++) {
            int program = in.get() & 0xff;
            int[] indices = new int[compact(in)];
            for (int j = 0; j < indices.length; j++) indices[j] = in.get() & 0xff;
            tx.instructions.add(new Instruction(program, indices, bytes(in, compact(in))));
        }
        if (in.hasRemaining()) throw new IllegalArgumentException("Trailing transaction bytes");
        tx.message = Arrays.copyOfRange(wire, start, wire.length);
        return tx;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String reply;
        try {
            reply = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException error) {
            reply = "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        JSONArray params = request.optJSONArray("params");
        try {
            reply.put("result", call(request.getString("method"), params == null ? new JSONArray() : params));
        } catch (RpcError error) {
            reply.put("error", new JSONObject().put("code", error.code).put("message", error.getMessage()));
        }
        return reply.toString();
    }

    private Object call(String method, JSONArray params) throws RpcError, JSONException {
        slot++;
        JSONObject context = new JSONObject().put("slot", slot);
        switch (method) {
            case "getLatestBlockhash": {
                byte[] hash = new byte[32];
                random.nextBytes(hash);
                String blockhash = Base58.encodeToString(hash);
                blockhashes.add(blockhash);
                return new JSONObject().put("context", context).put("value", new JSONObject()
                        .put("blockhash", blockhash).put("lastValidBlockHeight", slot + 150));
            }
            case "getAccountInfo": {
                JSONObject account = accounts.get(params.getString(0));
                return new JSONObject().put("context", context)
                        .put("value", account == null ? JSONObject.NULL : account);
            }
            case "sendTransaction":
                return send(params);
            case "getSignatureStatuses": {
                JSONArray signatures = params.getJSONArray(0);
                JSONArray statuses = new JSONArray();
                for (int i = 0; i < signatures.length(); i++) {
                    statuses.put(transactions.containsKey(signatures.getString(i))
                            ? new JSONObject().put("slot", slot).put("confirmations", JSONObject.NULL)
                                    .put("err", JSONObject.NULL).put("confirmationStatus", "confirmed")
                            : JSONObject.NULL);
                }
                return new JSONObject().put("context", context).put("value", statuses);
            }
            default:
                throw new RpcError(-32601, "Method not found");
        }
    }

    private String send(JSONArray params) throws RpcError, JSONException {
        JSONObject config = params.optJSONObject(1);
        String encoded = params.getString(0);
        final Transaction tx;
        final byte[] wire;
        try {
            wire = config != null && "base64".equals(config.optString("encoding"))
                    ? Base64.getDecoder().decode(encoded) : Base58.decode(encoded);
            tx = parse(wire);
        } catch (RuntimeException error) {
            throw new RpcError(-32602, "invalid transaction: " + error);
        }
        if (tx.signatures.size() != tx.requiredSignatures || tx.requiredSignatures == 0) {
            throw new RpcError(-32602, "invalid transaction: wrong number of signatures");
        }
        for (int i = 0; i < tx.requiredSignatures; i++) {
            if (!verifies(Base58.decode(tx.accounts.get(i)), tx.message, tx.signatures.get(i))) {
                throw new RpcError(-32003, "Transaction signature verification failure");
            }
        }
        if (!blockhashes.contains(tx.blockhash)) {
            throw new RpcError(-32002, "Transaction simulation failed: Blockhash not found");
        }
        String signature = Base58.encodeToString(tx.signatures.get(0));
        transactions.put(signature, wire);
        return signature;
    }

    private static boolean verifies(byte[] key, byte[] message, byte[] signature) {
        try {
            byte[] encoded = new byte[ED25519_X509_PREFIX.length + 32];
            System.arraycopy(ED25519_X509_PREFIX, 0, encoded, 0, ED25519_X509_PREFIX.length);
            System.arraycopy(key, 0, encoded, ED25519_X509_PREFIX.length, 32);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
            verifier.update(message);
            return verifier.verify(signature);
        } catch (Exception error) {
            return false;
        }
    }

    private static int compact(ByteBuffer in) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int part = in.get() & 0xff;
            value |= (part & 0x7f) << shift;
            if ((part & 0x80) == 0) return value;
        }
    }

    private static byte[] bytes(ByteBuffer in, int length) {
        byte[] out = new byte[length];
        in.get(out);
        return out;
    }

    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
