/*
 * STAND-IN, not product code: a JBoss AS 7.1.1 server as the installer sees it. The management
 * port speaks the real native protocol through the served server-side libraries of the client's
 * version (a JBoss Remoting 3 "remote" endpoint, SASL DIGEST-MD5 with the user and password that
 * JBossCli sends, and a "management" channel handled by ManagementChannelHandler and
 * ModelControllerClientOperationHandler) over the stand-in's own model, JBossModel. The web port
 * serves GET <context-root>/<path> from the files inside the enabled deployments.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;

import org.jboss.as.controller.remote.ModelControllerClientOperationHandler;
import org.jboss.as.protocol.mgmt.ManagementChannelHandler;
import org.jboss.as.protocol.mgmt.ManagementClientChannelStrategy;
import org.jboss.remoting3.Channel;
import org.jboss.remoting3.Endpoint;
import org.jboss.remoting3.OpenListener;
import org.jboss.remoting3.Remoting;
import org.jboss.remoting3.remote.RemoteConnectionProviderFactory;
import org.jboss.remoting3.security.AuthorizingCallbackHandler;
import org.jboss.remoting3.security.UserInfo;
import org.jboss.remoting3.spi.NetworkServerProvider;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Sequence;
import org.xnio.channels.AcceptingChannel;

public class JBossStandIn {

    /** The user and password that JBossCli sends. */
    static final String USER = "<JBOSS_USERNAME>";
    static final String PASSWORD = "<JBOSS_PASSWORD>";
    static final String REALM = "ManagementRealm";

    private final long restartMillis;
    private JBossModel model;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Endpoint endpoint;
    private AcceptingChannel<?> server;
    private HttpServer web;

    public JBossStandIn(long restartMillis) {
        this.restartMillis = restartMillis;
    }

    public JBossModel getModel() {
        return model;
    }

    public void start(String host, int managementPort, int webPort) throws IOException {
        web = HttpServer.create(new InetSocketAddress(host, webPort), 0);
        model = new JBossModel(getWebPort(), restartMillis);
        endpoint = Remoting.createEndpoint("jboss-stand-in", OptionMap.EMPTY);
        endpoint.addConnectionProvider("remote", new RemoteConnectionProviderFactory(), OptionMap.create(Options.SSL_ENABLED, false));
        endpoint.registerService("management", new OpenListener() {
            @Override
            public void channelOpened(Channel channel) {
                ManagementChannelHandler handler = new ManagementChannelHandler(ManagementClientChannelStrategy.create(channel), executor);
                handler.addHandlerFactory(new ModelControllerClientOperationHandler(model, handler));
                channel.receiveMessage(handler.getReceiver());
            }

            @Override
            public void registrationTerminated() {
            }
        }, OptionMap.EMPTY);
        NetworkServerProvider provider = endpoint.getConnectionProviderInterface("remote", NetworkServerProvider.class);
        OptionMap options = OptionMap.create(Options.SASL_MECHANISMS, Sequence.of("DIGEST-MD5"), Options.SSL_ENABLED, false);
        server = provider.createServer(new InetSocketAddress(host, managementPort), options, mechanism -> new Authentication(), null);

        // Any request method gets the raw bytes of the archive entry; no servlet or JSP runs, so a
        // JSP comes back as its source, while JBoss executes it.
        web.createContext("/", exchange -> {
            byte[] body = serve(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        web.start();
    }

    public int getManagementPort() {
        return ((InetSocketAddress) server.getLocalAddress()).getPort();
    }

    public int getWebPort() {
        return web.getAddress().getPort();
    }

    /** The file at path inside the enabled deployment whose context root is its longest prefix. */
    private byte[] serve(String path) throws IOException {
        String best = null;
        Map<String, byte[]> archives = model.enabledArchivesByContext();
        for (String context : archives.keySet()) {
            boolean matches = "/".equals(context) || path.equals(context) || path.startsWith(context + "/");
            if (matches && (best == null || context.length() > best.length())) {
                best = context;
            }
        }
        if (best == null) {
            return null;
        }
        // Entries under WEB-INF and META-INF are served too, though a servlet container refuses
        // them.
        String inside = path.substring("/".equals(best) ? 1 : Math.min(path.length(), best.length() + 1));
        return JBossModel.entry(archives.get(best), inside);
    }

    public void stop() throws IOException {
        if (web != null) {
            web.stop(0);
        }
        if (server != null) {
            server.close();
        }
        if (endpoint != null) {
            endpoint.close();
        }
        executor.shutdownNow();
    }

    /** DIGEST-MD5 on the server side: only JBossCli's user, with its password. */
    private static class Authentication implements AuthorizingCallbackHandler {

        private String user;

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    user = ((NameCallback) callback).getDefaultName();
                } else if (callback instanceof RealmCallback) {
                    RealmCallback realm = (RealmCallback) callback;
                    realm.setText(realm.getDefaultText() != null ? realm.getDefaultText() : REALM);
                } else if (callback instanceof PasswordCallback) {
                    // Only the fixed user gets a password, while JBoss looks up each user of the
                    // realm in its user file.
                    if (USER.equals(user)) {
                        ((PasswordCallback) callback).setPassword(PASSWORD.toCharArray());
                    }
                } else if (callback instanceof AuthorizeCallback) {
                    AuthorizeCallback authorize = (AuthorizeCallback) callback;
                    authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }

        @Override
        public UserInfo createUserInfo(Collection<java.security.Principal> principals) {
            return () -> user;
        }
    }
}
