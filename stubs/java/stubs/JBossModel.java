/*
 * STAND-IN, not product code: the in-memory management model of the JBoss AS 7.1.1 stand-in
 * (stubs/README section in the project README). It answers, from its own state, the operations that
 * the installer's JBossCli sends: read-resource, read-attribute, read-children-*, add / remove,
 * write-attribute, enable / disable, deploy / undeploy, composite (all or nothing), shutdown with
 * restart and reload.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.as.controller.ModelController;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationAttachments;
import org.jboss.as.controller.client.OperationMessageHandler;
import org.jboss.dmr.ModelNode;
import org.jboss.dmr.Property;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JBossModel implements ModelController {

    private static final String[] NOT_CHILDREN = {"operation", "address", "operation-headers", "content"};

    private ModelNode root = new ModelNode();
    /** deployment name -> archive bytes */
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private volatile String serverState = "running";
    private final long restartMillis;

    public JBossModel(int webPort, long restartMillis) {
        this.restartMillis = restartMillis;
        root.get("release-codename").set("Brontes");
        root.get("release-version").set("7.1.1.Final");
        root.get("subsystem", "web", "connector", "http", "socket-binding").set("http");
        root.get("subsystem", "datasources", "data-source").setEmptyObject();
        root.get("subsystem", "security", "security-domain").setEmptyObject();
        ModelNode http = root.get("socket-binding-group", "standard-sockets", "socket-binding", "http");
        http.get("port").set(webPort);
        http.get("bound-address").set("127.0.0.1");
        http.get("bound-port").set(webPort);
    }

    public String getServerState() {
        return serverState;
    }

    /** Archive bytes of each enabled deployment, by its context roots. */
    public synchronized Map<String, byte[]> enabledArchivesByContext() {
        Map<String, byte[]> result = new ConcurrentHashMap<>();
        if (root.hasDefined("deployment")) {
            for (Property d : root.get("deployment").clone().asPropertyList()) {
                if (d.getValue().get("enabled").asBoolean()) {
                    for (Map.Entry<String, String> web : webModules(d.getName(), d.getValue()).entrySet()) {
                        result.put(web.getKey(), webArchive(contents.get(d.getName()), web.getValue()));
                    }
                }
            }
        }
        return result;
    }

    /** A copy of the model, for the tests. */
    public synchronized ModelNode snapshot() {
        return root.clone();
    }

    @Override
    public synchronized ModelNode execute(ModelNode operation, OperationMessageHandler handler,
            OperationTransactionControl control, OperationAttachments attachments) {
        ModelNode saved = root.clone();
        Map<String, byte[]> savedContents = new ConcurrentHashMap<>(contents);
        ModelNode response = step(operation, attachments);
        if (!"success".equals(response.get("outcome").asString())) {
            root = saved;
            contents.clear();
            contents.putAll(savedContents);
        }
        return response;
    }

    @Override
    public ModelControllerClient createClient(java.util.concurrent.Executor executor) {
        // Always throws here, while the server's own controller hands out a client in the same VM;
        // this model is reached only through execute.
        throw new UnsupportedOperationException("stand-in: no in-VM client");
    }

    private ModelNode step(ModelNode op, OperationAttachments attachments) {
        try {
            String name = op.get("operation").asString();
            List<Property> address = op.hasDefined("address") ? op.get("address").asPropertyList() : List.of();
            switch (name) {
                case "composite":
                    return composite(op, attachments);
                case "read-resource":
                    // The whole subtree comes back whatever recursive asks for, while JBoss
                    // without recursive=true lists child resources only as undefined entries.
                    return success(resource(address).clone());
                case "read-attribute":
                    return success(readAttribute(address, op.get("name").asString()));
                case "read-children-names": {
                    ModelNode names = new ModelNode().setEmptyList();
                    // An unknown child-type gives an empty list in this stub, while JBoss fails
                    // the operation.
                    ModelNode children = resource(address).get(op.get("child-type").asString());
                    if (children.isDefined()) {
                        children.keys().forEach(names::add);
                    }
                    return success(names);
                }
                case "read-children-resources": {
                    ModelNode children = resource(address).get(op.get("child-type").asString()).clone();
                    return success(children.isDefined() ? children : new ModelNode().setEmptyObject());
                }
                case "add":
                    return add(address, op, attachments);
                case "remove": {
                    resource(address);
                    parent(address).get(last(address).getName()).remove(last(address).getValue().asString());
                    contents.remove(last(address).getValue().asString());
                    return success(new ModelNode());
                }
                case "write-attribute":
                    // Any attribute name and value are accepted, while JBoss rejects attributes
                    // its resource description lacks and values that break its rules.
                    resource(address).get(op.get("name").asString()).set(op.get("value"));
                    return success(new ModelNode());
                case "undefine-attribute":
                    resource(address).get(op.get("name").asString()).clear();
                    return success(new ModelNode());
                case "enable":
                case "deploy":
                    // Only the flag changes: nothing is deployed, so a broken archive still
                    // succeeds here, while JBoss fails the operation and rolls it back.
                    resource(address).get("enabled").set(true);
                    return success(new ModelNode());
                case "disable":
                case "undeploy":
                    resource(address).get("enabled").set(false);
                    return success(new ModelNode());
                case "reload":
                    // Back to running at once, with no delay, while JBoss restarts its services
                    // first; only shutdown with restart waits restartMillis.
                    serverState = "running";
                    return success(new ModelNode());
                case "shutdown":
                    if (op.get("restart").asBoolean(false)) {
                        restart();
                    } else {
                        // Only the state changes and this model keeps answering, while the real
                        // server stops.
                        serverState = "stopping";
                    }
                    return success(new ModelNode());
                default:
                    return failure("JBAS014884: No operation named '" + name + "' exists at address " + op.get("address"));
            }
        } catch (NotFound e) {
            return failure(e.getMessage());
        } catch (IOException | RuntimeException e) {
            return failure(e.toString());
        }
    }

    private void restart() {
        serverState = "starting";
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(restartMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            serverState = "running";
        }, "stand-in-restart");
        t.setDaemon(true);
        t.start();
    }

    private ModelNode composite(ModelNode op, OperationAttachments attachments) {
        ModelNode result = new ModelNode().setEmptyObject();
        int i = 1;
        for (ModelNode s : op.get("steps").asList()) {
            ModelNode r = step(s, attachments);
            result.get("step-" + i++).set(r);
            if (!"success".equals(r.get("outcome").asString())) {
                for (String key : result.keys()) {
                    result.get(key).get("rolled-back").set(true);
                }
                ModelNode failed = failure("JBAS014653: Composite operation failed and was rolled back. Steps that failed: "
                        + "{\"Operation step-" + (i - 1) + "\" => " + r.get("failure-description") + "}");
                failed.get("result").set(result);
                failed.get("rolled-back").set(true);
                return failed;
            }
        }
        return success(result);
    }

    private ModelNode add(List<Property> address, ModelNode op, OperationAttachments attachments) throws IOException {
        if (address.isEmpty()) {
            return failure("JBAS014803: Duplicate resource []");
        }
        ModelNode parent = parent(address);
        Property last = last(address);
        if (parent.get(last.getName()).has(last.getValue().asString())) {
            return failure("JBAS014803: Duplicate resource " + addressText(address));
        }
        ModelNode resource = new ModelNode().setEmptyObject();
        for (String key : op.keys()) {
            // Every other parameter is copied in unchecked, so missing required or unknown
            // attributes pass, unlike JBoss.
            if (!List.of(NOT_CHILDREN).contains(key) && op.get(key).isDefined()) {
                resource.get(key).set(op.get(key));
            }
        }
        String name = last.getValue().asString();
        if ("deployment".equals(last.getName())) {
            int index = op.get("content").get(0).get("input-stream-index").asInt();
            // The bytes are kept under the deployment name, and the resource gets no content hash,
            // unlike JBoss, which stores the archive in its content repository.
            byte[] archive = readAll(attachments.getInputStreams().get(index));
            contents.put(name, archive);
            resource.get("name").set(name);
            resource.get("runtime-name").set(op.hasDefined("runtime-name") ? op.get("runtime-name").asString() : name);
            resource.get("enabled").set(false);
            for (Map.Entry<String, String> web : webModules(name, archive).entrySet()) {
                ModelNode holder = web.getValue() == null ? resource : resource.get("subdeployment", web.getValue());
                holder.get("subsystem", "web", "context-root").set(web.getKey());
            }
        }
        parent.get(last.getName(), name).set(resource);
        return success(new ModelNode());
    }

    private ModelNode readAttribute(List<Property> address, String attribute) {
        if (address.isEmpty() && "server-state".equals(attribute)) {
            return new ModelNode(serverState);
        }
        return resource(address).get(attribute).clone();
    }

    private ModelNode resource(List<Property> address) {
        ModelNode node = root;
        for (Property p : address) {
            String value = p.getValue().asString();
            if (!node.hasDefined(p.getName()) || !node.get(p.getName()).has(value)) {
                throw new NotFound("JBAS014807: Management resource '" + addressText(address) + "' not found");
            }
            node = node.get(p.getName(), value);
        }
        return node;
    }

    private ModelNode parent(List<Property> address) {
        return resource(address.subList(0, address.size() - 1));
    }

    private static Property last(List<Property> address) {
        return address.get(address.size() - 1);
    }

    private static String addressText(List<Property> address) {
        ModelNode text = new ModelNode().setEmptyList();
        address.forEach(p -> text.add(p.getName(), p.getValue().asString()));
        return text.toString();
    }

    private static ModelNode success(ModelNode result) {
        ModelNode response = new ModelNode();
        response.get("outcome").set("success");
        response.get("result").set(result);
        return response;
    }

    private static ModelNode failure(String description) {
        ModelNode response = new ModelNode();
        response.get("outcome").set("failed");
        response.get("failure-description").set(description);
        return response;
    }

    /**
     * Context root -> web module of a deployment: a war's jboss-web.xml context-root, else "/" and
     * its base name (module null); an ear's application.xml web modules (module = the war's name).
     */
    static Map<String, String> webModules(String name, byte[] archive) {
        Map<String, String> result = new java.util.LinkedHashMap<>();
        try {
            if (name.endsWith(".war")) {
                Document jbossWeb = xml(entry(archive, "WEB-INF/jboss-web.xml"));
                String root = text(jbossWeb, "context-root");
                result.put(root != null ? slash(root) : "/" + name.substring(0, name.length() - 4), null);
            } else if (name.endsWith(".ear")) {
                Document application = xml(entry(archive, "META-INF/application.xml"));
                NodeList webs = application == null ? null : application.getElementsByTagName("web");
                for (int i = 0; webs != null && i < webs.getLength(); i++) {
                    Element web = (Element) webs.item(i);
                    result.put(slash(text(web, "context-root")), text(web, "web-uri"));
                }
            }
        } catch (IOException e) {
            // not a readable archive: no web modules
        }
        return result;
    }

    private static Map<String, String> webModules(String name, ModelNode deployment) {
        Map<String, String> result = new java.util.LinkedHashMap<>();
        if (deployment.get("subsystem", "web").hasDefined("context-root")) {
            result.put(deployment.get("subsystem", "web", "context-root").asString(), null);
        }
        if (deployment.hasDefined("subdeployment")) {
            for (Property sub : deployment.get("subdeployment").asPropertyList()) {
                result.put(sub.getValue().get("subsystem", "web", "context-root").asString(), sub.getName());
            }
        }
        return result;
    }

    /** The war that serves a context: the archive itself, or the named module inside an ear. */
    private static byte[] webArchive(byte[] archive, String module) {
        try {
            return module == null ? archive : entry(archive, module);
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] entry(byte[] zip, String path) throws IOException {
        if (zip == null) {
            return null;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(path)) {
                    return readAll(in);
                }
            }
        }
        return null;
    }

    private static Document xml(byte[] bytes) throws IOException {
        if (bytes == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String text(Object parent, String tag) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag)
                : ((Element) parent).getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String slash(String contextRoot) {
        return contextRoot.startsWith("/") ? contextRoot : "/" + contextRoot;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }
}
