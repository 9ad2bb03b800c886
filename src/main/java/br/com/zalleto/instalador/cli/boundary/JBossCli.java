/*
 * Wraps one JBoss management client and turns each public call into one or more management
 * operations built as ModelNode requests: system properties, data sources, security domains,
 * deployments, server state, memory and pool statistics. Every request goes through execute, which
 * returns the "result" node on success, lets failures mentioning "duplicate" or "not found" pass
 * quietly, and throws CliException for anything else. Deployment changes are instead run as
 * ServerDeploymentManager plans, whose failures are collected in a shared error list rather than
 * thrown. The root model and the web URI are read lazily and cached on the instance. close
 * releases the client.
 */
package br.com.zalleto.instalador.cli.boundary;

import br.com.zalleto.instalador.cli.control.CliException;
import br.com.zalleto.instalador.cli.entity.DatasourceVO;
import br.com.zalleto.instalador.cli.entity.DeployVO;
import br.com.zalleto.instalador.cli.entity.HeapVO;
import br.com.zalleto.instalador.cli.entity.JBossVO;
import br.com.zalleto.instalador.cli.entity.JdbcDriverVO;
import br.com.zalleto.instalador.cli.entity.MemoriaVO;
import br.com.zalleto.instalador.cli.entity.PoolStatisticsVO;
import br.com.zalleto.instalador.cli.entity.SecurityDomainVO;
import br.com.zalleto.instalador.cli.entity.Status;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.Operation;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.as.controller.client.helpers.standalone.DeploymentAction;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlan;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentActionResult;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentManager;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentPlanResult;
import org.jboss.as.controller.client.helpers.standalone.ServerUpdateActionResult;
import org.jboss.as.protocol.StreamUtils;
import org.jboss.dmr.ModelNode;

/**
 * Each instance keeps one client for its whole life plus cached state (root model, web URI, error
 * list), so results of earlier calls, above all recorded errors, carry into later calls on the
 * same instance.
 */
public class JBossCli implements Closeable {

    private static final Logger logger = Logger.getLogger(JBossCli.class);
    /**
     * Milliseconds to wait for a deployment plan's future; 60000 ms is one minute before a
     * TimeoutException is recorded as an error.
     */
    private static final long DEFAULT_TIMEOUT = 60000;
    private final long timeout = DEFAULT_TIMEOUT;
    private static final  String RECURSIVE             = "recursive";
    private static final  String INCLUDE_RUNTIME       = "include-runtime";
    private static final  String SUBDEPLOYMENT         = "subdeployment";
    private static final  String SUBSYSTEM             = "subsystem";
    private static final  String READ_ATTRIBUTE_OPERATION   = "read-attribute";
    private static final  String READ_RESOURCE_OPERATION    = "read-resource";
    private static final  String READ_CHILDREN_NAMES        = "read-children-names";
    private static final  String READ_CHILDREN_RESOURCES    = "read-children-resources";
    private static final  String WEB               = "web";
    private static final  String NAME                  = "name";
    private static final  String POSTFIX_WEB = ".war";
    private static final  String POSTFIX_EAR = ".ear";
    /**
     * Username and password handed to the server by the authentication callback built in the
     * constructor.
     */
    protected static final String ZALLETO_JBOSS_USERNAME = "<JBOSS_USERNAME>";
    protected static final String ZALLETO_JBOSS_PASSWORD = "<JBOSS_PASSWORD>";
    protected static final String SYSTEM_PROPERTY      = "system-property";

    /**
     * Filled by the first getWebUri call and never reset, so a later change of the HTTP binding on
     * the server is not seen by this instance.
     */
    private URI webUri;
    /**
     * Recursive read of the whole model from the root, loaded on demand by readRootNode; getWebUri
     * and getBinding both read from it.
     */
    private ModelNode rootNode = null;

    private final ModelControllerClient client;
    /**
     * Created lazily by getErrors; plan runs append to it and nothing shown here clears it.
     */
    private List<Throwable> errors;
    /**
     * Host text exactly as passed to the constructor, used by getBinding when the bound address is
     * not an IPv6 address with a zone suffix.
     */
    private String ip;

    public JBossCli(String servidor, int porta) throws CliException {
        try {

            // Answers the server's authentication prompts: the realm prompt takes the realm the
            // server proposes, the name and password prompts get the class constants, and any
            // other callback type is ignored.
            final CallbackHandler authCallback = new CallbackHandler() {
                @Override
                public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                    for (final Callback callback : callbacks) {
                        if (callback instanceof RealmCallback) {
                            final RealmCallback realmCallback = (RealmCallback) callback;
                            realmCallback.setText(realmCallback.getDefaultText());
                        } else if (callback instanceof NameCallback) {
                            final NameCallback userNameCallback = (NameCallback) callback;
                            userNameCallback.setName(JBossCli.ZALLETO_JBOSS_USERNAME);
                        } else if (callback instanceof PasswordCallback) {
                            final PasswordCallback passwordCallback = (PasswordCallback) callback;
                            passwordCallback.setPassword(JBossCli.ZALLETO_JBOSS_PASSWORD.toCharArray());
                        }
                    }
                }
            };

            // Host resolution happens here, so a bad host name fails at construction as a
            // CliException wrapping UnknownHostException.
            this.client = ModelControllerClient.Factory.create(InetAddress.getByName(servidor), porta, authCallback);
            this.ip = servidor;

        } catch (UnknownHostException ex) {
            throw new CliException(ex);
        }
    }

    /**
     * Cria uma propriedade de sistema no Jboss
     *
     * @param key Key
     * @param value Value
     * @throws CliException
     */
    public void createSystemProperty(String key, String value) throws CliException {

        ModelNode address = new ModelNode();
        // Address has the form system-property=<key>, one level under the root.
        address.add(SYSTEM_PROPERTY, key);

        ModelNode operation = new ModelNode();
        operation.get("operation").set("add");
        operation.get("address").set(address);
        operation.get("value").set(value);

        // Because execute tolerates failures containing "duplicate", adding a key that already
        // exists returns without an exception; the returned string is discarded.
        execute(operation).asString();
    }

    /**
     * Remove uma propriedade de sistema no Jboss
     *
     * @param propertyName Key da propriedade
     * @throws CliException
     */
    public void removeSystemProperty(String propertyName) throws CliException {

        ModelNode request = new ModelNode();
        request.get("operation").set("remove");
        // Builds the same address shape as createSystemProperty, appended directly onto the
        // request's address node.
        request.get("address").add(SYSTEM_PROPERTY, propertyName);

        // A missing property yields a "not found" failure, which execute lets pass, so removing an
        // absent key is silent.
        execute(request);
    }

    /**
     * Verifica se a propriedade de sistema existe
     *
     * @param propertyName Key da propriedade
     * @return Boolean
     * @throws CliException
     */
    public boolean checkSystemPropertyExists(String propertyName) throws CliException {

        ModelNode address = new ModelNode();
        address.add(SYSTEM_PROPERTY, propertyName);

        // For a missing key the server reports a "not found" failure; execute then returns the
        // request's undefined "result" node instead of throwing, which is what makes the isDefined
        // check below work.
        ModelNode property = readResource(address);

        // Example: an existing property returns a defined node such as {"value" => "x"} and gives
        // true; an absent one returns an undefined node and gives false.
        return property != null && property.isDefined();
    }

    /**
     * Obtem uma propriedade de sistema
     *
     * @param propertyName Key da Propriedade
     * @return Model Node
     * @throws CliException
     */
    public ModelNode getSystemProperty(String propertyName) throws CliException {

        // The property is read twice, once for the existence test and once for the value, so it
        // costs two requests; null means the key was not found.
        if (checkSystemPropertyExists(propertyName)) {

            ModelNode address = new ModelNode();
            address.add(SYSTEM_PROPERTY, propertyName);

            return readResource(address);
        }

        return null;
    }

    /**
     * Obtem todos os deploys do servidor
     * 
     */
    public List<DeployVO> getDeployments() throws CliException {

        ModelNode request = new ModelNode();
        // read-children-resources returns one entry per deployment; recursive asks for nested
        // resources such as subdeployments too.
        request.get("operation").set(READ_CHILDREN_RESOURCES);
        request.get("child-type").set("deployment");
        request.get(RECURSIVE).set(true);
        ModelNode response = execute(request);

        // An undefined result returns a shared immutable empty list, so callers must not add to
        // it.
        if (!response.isDefined()) {
            return Collections.EMPTY_LIST;
        }

        final List<DeployVO> deployVOList = new ArrayList<>();

        // Each entry is a property of deployment name to resource, which is why asProperty
        // supplies both the name and the values.
        for (ModelNode deployment : response.asList()) {
            final DeployVO deployVO = new DeployVO();            
            deployVO.setName(deployment.asProperty().getName());
            final ModelNode dataValues = deployment.asProperty().getValue();
            deployVO.setEnabled(dataValues.get("enabled").asBoolean());
            deployVO.setRuntimeName(dataValues.get("runtime-name").asString());
            // Context roots come from a further read per deployment, so N deployments cost N + 1
            // requests.
            deployVO.setContexts(getContextsNames(deployment.asProperty().getName()));
            deployVOList.add(deployVO);
        }

        return deployVOList;
    }

    /**
     * Obtem os nomes do deployments do servidor
     *
     *
     * @return
     */
    private Set<String> getDeploymentNames() throws CliException {
        // Cheaper than getDeployments: only names are fetched, with no per-deployment reads.
        final ModelNode op = new ModelNode();
        op.get("operation").set(READ_CHILDREN_NAMES);
        op.get("child-type").set("deployment");
        ModelNode result = execute(op);

        Set<String> names = new HashSet<>();
        if (!result.isDefined()) {
            // Returns an immutable empty set when the result is undefined, and a fresh mutable
            // HashSet otherwise.
            return Collections.emptySet();
        }

        for (ModelNode deployment : result.asList()) {
            names.add(deployment.asString());
        }
        return names;
    }

    /**
     * Faz o deploy da aplicacao no servidor
     *
     * @param activeDeploy nome do deploy ativo
     * @param newDeploy novo deploy
     * @return Status
     * @throws CliException
     */
    public Status selfDeployment(final String activeDeploy, final File newDeploy) throws CliException {
        // Starts as SUCCESS and is overwritten by every failing action in plan order, so when
        // several fail the last one decides the returned status.
        Status status = Status.SUCCESS;
        final ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(client);
        DeploymentPlanBuilder builder = manager.newDeploymentPlan();

        DeploymentPlan plan;
        try {
            // One plan undeploys and removes the old deployment, then uploads the file and deploys
            // it under the file's own name, e.g. "app-2.war".
            plan = builder
                    .undeploy(activeDeploy)
                    .remove(activeDeploy)
                    .add(newDeploy)
                    .deploy(newDeploy.getName())
                    .build();
        } catch (IOException e) {
            throw new CliException(e);
        }

        // Guards the build result before execution; an IOException from uploading the file has
        // already been rethrown as CliException.
        if (plan == null) {
            throw new IllegalStateException("Ação Inválida");
        }

        // A plan with no actions is not sent and the method returns SUCCESS.
        if (plan.getDeploymentActions().size() > 0) {
            try {

                // Blocks the caller until the server answers or the timeout expires.
                ServerDeploymentPlanResult planResult = manager.execute(plan).get(timeout, TimeUnit.MILLISECONDS);

                for (DeploymentAction deploymentAction : plan.getDeploymentActions()) {
                    // Use the supplied id to get the result
                    ServerDeploymentActionResult actionResult = planResult.getDeploymentActionResult(deploymentAction.getId());

                    ServerUpdateActionResult.Result result = actionResult.getResult();
                    // Just record anything that was not successful
                    switch (result) {
                        // Each non-success result adds its deployment exception to the shared
                        // error list and sets the matching Status value.
                        case FAILED:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.FAILED;
                            break;
                        case NOT_EXECUTED:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.NOT_EXECUTED;
                            break;
                        case ROLLED_BACK:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.ROLLED_BACK;
                            break;
                        case CONFIGURATION_MODIFIED_REQUIRES_RESTART:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.CONFIGURATION_MODIFIED_REQUIRES_RESTART;
                            break;
                        default:
                            break;
                    }
                }

            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e);
                getErrors().add(e);
                status = Status.FAILED;
            }
        }

        return status;
    }

    /**
     * Runs a plan and records failures only in the error list, returning nothing; callers that
     * need to know the outcome inspect getErrors afterwards.
     */
    private void executePlan(final ServerDeploymentManager manager, DeploymentPlan plan) {
        // Empty plans are skipped without contacting the server.
        if (plan.getDeploymentActions().size() > 0) {
            try {

                ServerDeploymentPlanResult planResult = manager.execute(plan).get(timeout, TimeUnit.MILLISECONDS);

                for (DeploymentAction deploymentAction : plan.getDeploymentActions()) {
                    // Use the supplied id to get the result
                    ServerDeploymentActionResult actionResult = planResult.getDeploymentActionResult(deploymentAction.getId());

                    ServerUpdateActionResult.Result result = actionResult.getResult();
                    // Just record anything that was not successful
                    switch (result) {
                        // All four non-success outcomes are handled alike here: only the action's
                        // exception is recorded, and no status is kept.
                        case FAILED:
                            getErrors().add(actionResult.getDeploymentException());
                            break;
                        case NOT_EXECUTED:
                            getErrors().add(actionResult.getDeploymentException());
                            break;
                        case ROLLED_BACK:
                            getErrors().add(actionResult.getDeploymentException());
                            break;
                        case CONFIGURATION_MODIFIED_REQUIRES_RESTART:
                            getErrors().add(actionResult.getDeploymentException());
                            break;
                        default:
                            break;
                    }
                }

            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e);
                getErrors().add(e);
            }
        }
    }

    /**
     * Desfaz o deploy do deployment
     *
     * @param deploymentname nome do deployment
     */
    public void undeploy(final String deploymentname) {
        // Undeploys only; the content stays in the server's repository and can be removed later
        // with removeDeploy.
        ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(client);
        DeploymentPlanBuilder builder = manager.newDeploymentPlan();
        DeploymentPlan undeployplan = builder.undeploy(deploymentname).build();
        executePlan(manager, undeployplan);
    }

    /**
     * Desfaz o deploy dos deployments ativos com o contexto informado
     *
     * @param context contexto
     * @throws CliException
     */
    private void undeployByContext(final String context) throws CliException {
        // Matches only enabled deployments whose context roots include the exact string given,
        // e.g. "/sipweb" but not "/sipweb/".
        for (DeployVO deployVO : getDeployments()) {
            if (deployVO.isEnabled() && deployVO.getContexts().contains(context)) {
                undeploy(deployVO.getName());
            }
        }
    }

    public void removeDeploy(final String deploymentname) {
        // Builds a plan with a single remove action and runs it through executePlan, so failures
        // end up in getErrors.
        ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(client);
        DeploymentPlanBuilder builder = manager.newDeploymentPlan();
        DeploymentPlan undeployplan = builder.remove(deploymentname).build();
        executePlan(manager, undeployplan);
    }

    /**
     * Remove o deploy pelo nome
     *
     * @param deploymentbasename
     * @throws CliException
     */

    private void removeDeployFromBaseName(String deploymentbasename) throws CliException {

        // Matching is a case-insensitive substring test, so a base name "sip" also removes
        // "MySipTool.war" and "sip-old.ear".
        final Set<String> deploymentNames = getDeploymentNames();

        for (String name : deploymentNames) {
            if (name.toLowerCase().contains(deploymentbasename.toLowerCase())) {
                removeDeploy(name);
            }
        }
    }

    /**
     * Used after a deploy to clear leftovers: only disabled deployments are removed, so the one
     * just deployed and any other enabled one stay.
     */
    private void removeDeployByContextOrInitialName(String context, String initialName) throws CliException {
        logger.info("Removendo versoes anteriores");

        final List<DeployVO> deployments = getDeployments();

        for (DeployVO deployVO : deployments) {
            // The context test is an exact element match while the name test is a case-sensitive
            // prefix; e.g. with "sip", "sip-1.0.war" matches and "Sip-1.0.war" does not.
            if (!deployVO.isEnabled() && (deployVO.getContexts().contains(context) || deployVO.getName().startsWith(initialName))) {
                removeDeploy(deployVO.getName());
            }
        }
    }

    /**
     * Inclui e faz o deployment da aplicacao
     *
     * @param deployment Nome do Arquivo
     * @param deploymentbasename Nome do Deployment (parte do nome do arquivo)
     * @param removeOldDeployments @link{boolean} - Remove todos os deployments antigos
     * baseados no nome do deployment
     * @throws CliException
     */
    public void deploy(File deployment, String deploymentbasename, boolean removeOldDeployments) throws CliException {

        // Order of steps: remove deployments whose names contain the base name, undeploy enabled
        // deployments serving "/sipweb", upload the file, deploy it, then optionally remove
        // disabled leftovers.
        removeDeployFromBaseName(deploymentbasename);

        ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(client);
        DeploymentPlanBuilder builder = manager.newDeploymentPlan();

        try {

            // The context is fixed here and does not depend on deploymentbasename.
            undeployByContext("/sipweb");

            // Upload and deploy are built and run as two separate plans, so the deploy step runs
            // only after the add plan has finished or timed out.
            final DeploymentPlan addplan = builder.add(deployment).build();
            executePlan(manager, addplan);

            final DeploymentPlan deployplan = builder.deploy(deployment.getName()).build();
            executePlan(manager, deployplan);

            // The error list is shared by the whole instance, so an error recorded by any earlier
            // call also skips this cleanup.
            if (removeOldDeployments && getErrors().isEmpty()) {
                // Same fixed context as above; "sip" is the name prefix for deployments that may
                // be removed.
                removeDeployByContextOrInitialName("/sipweb", "sip");
            }

        } catch (IOException e) {
            throw new CliException(e);
        }
    }

    /**
     * @deprecated
     *
     * Executa uma acao no Deployment Executa uma Acao no Deployment. As acoes
     * possiveis sao:
     *
     * DEPLOY: Apenas Executa o Deploy - ADD: Adiciona o Deploy e nao a executa
     * - REPLACE: Substitui um deployment se ja existe - UNDEPLOY: Desativa o
     * Deployment (nao remove) - FULL_REPLACE: Substitui o deplyment - REDEPLOY:
     * Executa novamente - REMOVE: Remove o Deployment (undeploy + remove)
     *
     * @param archive
     * @param action
     * @return Status
     * @throws CliException
     *
     */
    @Deprecated
    public Status doDeploymentAction(Object archive, DeploymentAction.Type action) throws CliException {
        // Only a failed plan action or a failed wait changes the status from SUCCESS; an unknown
        // action type ends in IllegalStateException instead.
        Status status = Status.SUCCESS;

        ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(client);
        DeploymentPlanBuilder builder = manager.newDeploymentPlan();

        File deploy = null;
        String deployName = null;
        // A File argument fills deploy and anything else is cast to String, so the actions that
        // upload content need a File and the name-based actions need a String.
        if (archive instanceof File) {
            deploy = (File) archive;
        } else {
            deployName = (String) archive;
        }

        DeploymentPlan plan;
        try {
            // Mapping: DEPLOY, REDEPLOY and UNDEPLOY act on a name; ADD uploads the file; REPLACE
            // uploads then deploys; FULL_REPLACE replaces content then redeploys; REMOVE undeploys
            // then removes.
            switch (action) {
                case DEPLOY:
                    plan = builder.deploy(deployName).build();
                    break;
                case REPLACE:
                    plan = builder.add(deploy).deploy(deploy.getName()).build();
                    break;
                case FULL_REPLACE:
                    plan = builder.replace(deploy).redeploy(deploy.getName()).build();
                    break;
                case REDEPLOY:
                    plan = builder.redeploy(deployName).build();
                    break;
                case UNDEPLOY:
                    plan = builder.undeploy(deployName).build();
                    break;
                case ADD:
                    plan = builder.add(deploy).build();
                    break;
                case REMOVE:
                    plan = builder.undeploy(deployName).remove(deployName).build();
                    break;
                // Action types not listed above leave plan null, which is rejected just below.
                default:
                    plan = null;
                    status = Status.NOT_EXECUTED;
                    break;
            }
        } catch (IOException e) {
            throw new CliException(e);
        }

        if (plan == null) {
            throw new IllegalStateException("Ação Inválida: " + action);
        }

        // Result handling matches selfDeployment: the last failing action sets the status and
        // every failure is recorded.
        if (plan.getDeploymentActions().size() > 0) {
            try {

                ServerDeploymentPlanResult planResult = manager.execute(plan).get(timeout, TimeUnit.MILLISECONDS);

                for (DeploymentAction deploymentAction : plan.getDeploymentActions()) {
                    // Use the supplied id to get the result
                    ServerDeploymentActionResult actionResult = planResult.getDeploymentActionResult(deploymentAction.getId());

                    ServerUpdateActionResult.Result result = actionResult.getResult();
                    // Just record anything that was not successful
                    switch (result) {
                        case FAILED:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.FAILED;
                            break;
                        case NOT_EXECUTED:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.NOT_EXECUTED;
                            break;
                        case ROLLED_BACK:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.ROLLED_BACK;
                            break;
                        case CONFIGURATION_MODIFIED_REQUIRES_RESTART:
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.CONFIGURATION_MODIFIED_REQUIRES_RESTART;
                            break;
                        default:
                            break;
                    }
                }

            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e);
                getErrors().add(e);
                status = Status.FAILED;
            }
        }

        return status;

    }

    /**
     * Executa um restart no servidor de aplicativos
     *
     * @throws CliException
     */
    public void restart() throws CliException {
        ModelNode request = new ModelNode();
        // The shutdown operation with restart=true asks the server process to restart rather than
        // stop.
        request.get("operation").set("shutdown");
        request.get("restart").set(true);
        execute(request);
    }

    /**
     * Recarrega as configuracoes do servidor de aplicaciones
     *
     * @throws CliException
     */
    public void reloadConfiguration() throws CliException {
        ModelNode request = new ModelNode();
        // Reload takes no address, so it acts on the server root.
        request.get("operation").set("reload");
        execute(request);
    }

    /**
     * Remove um Data Source
     *
     * @param datasourceName Nome do Data Source
     * @throws CliException
     */
    public void removeDatasource(String datasourceName) throws CliException {
        ModelNode request = new ModelNode();
        request.get("operation").set("remove");
        // Data source address: subsystem=datasources, data-source=<name>, built in two steps on
        // the same address node.
        request.get("address").add("subsystem", "datasources");
        request.get("address").add("data-source", datasourceName);
        execute(request);
    }

    /**
     * Testa as conexoes do connection pool um Data Source
     *
     * @param datasourceName Nome do Data Source
     * @throws CliException
     */
    public void testConnectionPool(String datasourceName) throws CliException {
        ModelNode request = new ModelNode();
        // Any failure of the test comes back as a CliException from execute; the result value is
        // discarded.
        request.get("operation").set("test-connection-in-pool");
        request.get("address").add("subsystem", "datasources");
        request.get("address").add("data-source", datasourceName);
        execute(request);
    }

    /**
     * Habilita um Data Source
     *
     * @param datasourceName Nome do Data Source
     * @throws CliException
     */
    public void enableDatasource(String datasourceName) throws CliException {
        ModelNode request = new ModelNode();
        request.get("operation").set("enable");
        // persistent=true asks for the enabled state to be kept in the configuration as well as
        // applied at runtime.
        request.get("persistent").set(true);
        request.get("address").add("subsystem", "datasources");
        request.get("address").add("data-source", datasourceName);
        execute(request);

        // @todo Verificar Server State
        if (getServerState().equals("reload-required")) {
            // Runs only when the server reports "reload-required" after the change, so callers get
            // the change applied without reloading by hand.
            reloadConfiguration();
        }
    }

    /**
     * Desabilita um Data Source
     *
     * @param datasourceName Nome do Data Source
     * @throws CliException
     */
    public void disableDatasource(String datasourceName) throws CliException {
        ModelNode request = new ModelNode();
        request.get("operation").set("disable");
        // Lets the server restart the data source's service for the change instead of requiring a
        // full reload.
        request.get("allow-resource-service-restart").set(true);
        request.get("address").add("subsystem", "datasources");
        request.get("address").add("data-source", datasourceName);
        execute(request);

        // @todo Verificar Server State
        if (getServerState().equals("reload-required")) {
            // Same server-state check and reload as in enableDatasource.
            reloadConfiguration();
        }
    }

    /**
     * Remove um Domino de Seguranca
     *
     * @param securityDomainName Nome do Domino de Seguranca
     * @throws CliException
     */
    public void removeSecurityDomain(String securityDomainName) throws CliException {
        ModelNode request = new ModelNode();
        // Address: subsystem=security, security-domain=<name>; a missing domain is tolerated by
        // execute.
        request.get("operation").set("remove");
        request.get("address").add("subsystem", "security");
        request.get("address").add("security-domain", securityDomainName);
        execute(request);
    }

    /**
     * Only builds the request and sends nothing; createSecurityDomain executes it.
     */
    public static ModelNode createAddSecurityDomain(SecurityDomainVO securityDomainVO) throws CliException {
        final ModelNode addDomain = new ModelNode();
        addDomain.get("operation").set("add");
        // First step adds the domain itself with cache-type "default".
        addDomain.get("address").add(SUBSYSTEM, "security").add("security-domain", securityDomainVO.getName());
        addDomain.get("cache-type").set("default");

        final ModelNode addDomainContent = new ModelNode();
        addDomainContent.get("operation").set("add");
        // Second step adds the classic authentication child holding the login module list.
        addDomainContent.get("address").add(SUBSYSTEM, "security").add("security-domain", securityDomainVO.getName()).add("authentication", "classic");

        // get creates the "login-modules" node on the step, and the module added below becomes its
        // only element.
        final ModelNode loginModules = addDomainContent.get("login-modules");

        final ModelNode remotingModule = new ModelNode();
        remotingModule.get("code").set(securityDomainVO.getLoginModule());
        remotingModule.get("flag").set(securityDomainVO.getFlag());

        final ModelNode moduleOptions = remotingModule.get("module-options");

        // The password is stored in encoded form, not as given in the VO.
        String password = encode(securityDomainVO.getPassword());

        moduleOptions.get("password").set(password);
        moduleOptions.get("username").set(securityDomainVO.getUsername());

        loginModules.add(remotingModule);

        // Both steps go in one composite so the domain and its authentication are added by a
        // single request.
        return createCompositeOp(Arrays.asList(addDomain, addDomainContent));
    }

    /**
     * Creates a combination operation using the collection of ModelNode
     * operations.
     *
     * @param operations the operations that make up the composite.
     *
     * @return the composite operation.
     */
    private static ModelNode createCompositeOp(final Collection<ModelNode> operations) {
        // Composite operation with an empty address whose "steps" list holds the given operations
        // in iteration order.
        final ModelNode composite = new ModelNode();
        composite.get("operation").set("composite");
        composite.get("address").setEmptyList();
        final ModelNode steps = composite.get("steps");
        for (ModelNode current : operations) {
            steps.add(current);
        }
        return composite;
    }

    /**
     * Cria um Domino de Seguranca
     *
     * @param securityDomainVO Security Domain
     * @throws CliException
     */
    public void createSecurityDomain(SecurityDomainVO securityDomainVO) throws CliException {
        // Sends the composite built by createAddSecurityDomain.
        execute(createAddSecurityDomain(securityDomainVO));
    }

    /**
     * Cria um Datasource
     *
     * @param datasourceVO Datasource
     * @throws CliException
     */
    public void createDatasource(DatasourceVO datasourceVO) throws CliException {
        ModelNode request = new ModelNode();
        request.get("operation").set("add");
        request.get("address").add("subsystem", "datasources");
        request.get("address").add("data-source", datasourceVO.getDatasourceName());
        // Core connection attributes are always sent, taken from the VO as they are.
        request.get("jndi-name").set(datasourceVO.getJndiName());
        request.get("connection-url").set(datasourceVO.getConnectionUrl());
        request.get("driver-class").set(datasourceVO.getDriverClass());
        request.get("driver-name").set(datasourceVO.getDriverName());
        // Either a security domain or a user name and password is sent, never both.
        if (datasourceVO.isUseSecurityDomain()) {
            request.get("security-domain").set(datasourceVO.getSecurityDomain());
        } else {
            request.get("user-name").set(datasourceVO.getUserName());
            request.get("password").set(datasourceVO.getPassword());
        }
        // The pool name is always the same as the data source name.
        request.get("pool-name").set(datasourceVO.getDatasourceName());
        request.get("transaction-isolation").set(datasourceVO.getTransactionIsolation());
        // Pool sizes are sent only when positive; zero or negative leaves the attribute out so the
        // server's own setting applies.
        if (datasourceVO.getMinPoolSize() > 0) {
            request.get("min-pool-size").set(datasourceVO.getMinPoolSize());
        }
        if (datasourceVO.getMaxPoolSize() > 0) {
            request.get("max-pool-size").set(datasourceVO.getMaxPoolSize());
        }
        // Flags are always sent, so false values are written explicitly.
        request.get("jta").set(datasourceVO.isUseJta());
        request.get("use-ccm").set(datasourceVO.isUseCcm());
        request.get("pool-prefill").set(datasourceVO.isPrefill());
        request.get("check-valid-connection-sql").set(datasourceVO.getCheckValidConnectionSql());
        request.get("enabled").set(datasourceVO.isEnabled());

        execute(request);
    }

    /**
     * Replaces the whole login-modules list of the domain with a single module built from the VO.
     */
    private void writeSecurityDomainLoginModuleAttribute(SecurityDomainVO securityDomain) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("write-attribute");
        request.get("address").add(SUBSYSTEM, "security");
        request.get("address").add("security-domain", securityDomain.getName());
        // The authentication child name comes from the VO here, while createAddSecurityDomain
        // always uses "classic".
        request.get("address").add("authentication", securityDomain.getAuthentication());
        request.get(NAME).set("login-modules");

        final ModelNode list = new ModelNode();
        final ModelNode loginModules = new ModelNode();
        loginModules.get("flag").set(securityDomain.getFlag());
        loginModules.get("code").set(securityDomain.getLoginModule());

        final ModelNode moduleOptions = loginModules.get("module-options");
        // The password is written exactly as held in the VO; modifySecurityDomain encodes it first
        // when a change is flagged.
        moduleOptions.get("password").set(securityDomain.getPassword());
        moduleOptions.get("username").set(securityDomain.getUsername());

        list.add(loginModules);

        // The list is placed under both "login-modules" and "value"; write-attribute takes the new
        // value from "value".
        request.get("login-modules").set(list);
        request.get("value").set(list);

        execute(request);
    }

    /**
     * Writes one attribute of one data source; the "value" is typed by the runtime class of
     * attributeValue.
     */
    private void writeDsAttribute(String datasourceName, String attributeName, Object attributeValue) throws CliException {
        ModelNode request = new ModelNode();
        request.get("operation").set("write-attribute");
        request.get("address").add("subsystem", "datasources");
        request.get("address").add("data-source", datasourceName);
        request.get(NAME).set(attributeName);

        // Only String, Integer and Boolean are handled; any other type, or null, sends the request
        // with no value.
        if (attributeValue instanceof String) {
            request.get("value").set((String) attributeValue);
        } else if (attributeValue instanceof Integer) {
            request.get("value").set((int) attributeValue);
        } else if (attributeValue instanceof Boolean) {
            request.get("value").set((boolean) attributeValue);
        }
        execute(request);
    }

    // undefine-attribute
    private void undefineDsAttribute(String datasourceName, String attributeName) throws CliException {
        ModelNode request = new ModelNode();
        request.get("operation").set("undefine-attribute");
        request.get("address").add("subsystem", "datasources");
        request.get("address").add("data-source", datasourceName);
        request.get(NAME).set(attributeName);
        execute(request);
    }

    /**
     * @param newSd
     * @param oldSd
     * @throws CliException
     */
    public void modifySecurityDomain(SecurityDomainVO newSd, SecurityDomainVO oldSd) throws CliException {

        // Precondition: login module, username and password of both VOs must be non-null, since
        // they are compared with equals; the domain is rewritten only when one of them differs.
        if (!oldSd.getLoginModule().equals(newSd.getLoginModule())
                || !oldSd.getUsername().equals(newSd.getUsername())
                || !oldSd.getPassword().equals(newSd.getPassword())) {

            // The new password is encoded only when the VO flags it as changed; otherwise it is
            // written as it already is.
            if (newSd.getChangePassword()) {
                newSd.setPassword(encode(newSd.getPassword()));
            }

            writeSecurityDomainLoginModuleAttribute(newSd);
        }

        // @todo Verificar Server State
        if (getServerState().equals("reload-required")) {
            // This state check runs whether or not anything was written above.
            reloadConfiguration();
        }
    }

    public void modifyDatasource(DatasourceVO newDS, DatasourceVO oldDS) throws CliException {

        // Each changed attribute is sent as its own request, so a failure part-way throws and
        // leaves the earlier writes applied. The connection URL of the old VO must not be null.
        if (!oldDS.getConnectionUrl().equals(newDS.getConnectionUrl())) {
            writeDsAttribute(oldDS.getDatasourceName(), "connection-url", newDS.getConnectionUrl());
        }

        // StringUtils.equals treats two nulls as equal, so a null isolation level on both sides
        // writes nothing.
        if (!StringUtils.equals(oldDS.getTransactionIsolation(), newDS.getTransactionIsolation())) {
            writeDsAttribute(oldDS.getDatasourceName(), "transaction-isolation", newDS.getTransactionIsolation());
        }

        if (oldDS.isUseJta() != newDS.isUseJta()) {
            writeDsAttribute(oldDS.getDatasourceName(), "jta", newDS.isUseJta());
        }

        if (oldDS.isUseCcm() != newDS.isUseCcm()) {
            writeDsAttribute(oldDS.getDatasourceName(), "use-ccm", newDS.isUseCcm());
        }

        if (oldDS.isPrefill() != newDS.isPrefill()) {
            writeDsAttribute(oldDS.getDatasourceName(), "pool-prefill", newDS.isPrefill());
        }
        // && binds tighter than ||, so this writes when the old value is null and the new one is
        // not, or when both are non-null and differ; a new null value writes nothing.
        if ((oldDS.getCheckValidConnectionSql() == null && newDS.getCheckValidConnectionSql() != null)
                || (oldDS.getCheckValidConnectionSql() != null && newDS.getCheckValidConnectionSql() != null)
                && (!oldDS.getCheckValidConnectionSql().equals(newDS.getCheckValidConnectionSql()))) {

            writeDsAttribute(oldDS.getDatasourceName(), "check-valid-connection-sql", newDS.getCheckValidConnectionSql());
        }
        // Pool sizes are compared as values and written even when the new size is zero.
        if (oldDS.getMinPoolSize() != newDS.getMinPoolSize()) {
            writeDsAttribute(oldDS.getDatasourceName(), "min-pool-size", newDS.getMinPoolSize());
        }
        if (oldDS.getMaxPoolSize() != newDS.getMaxPoolSize()) {
            writeDsAttribute(oldDS.getDatasourceName(), "max-pool-size", newDS.getMaxPoolSize());
        }

        // Switching credential style: the attributes of the style being left are undefined before
        // those of the new style are written.
        if (oldDS.isUseSecurityDomain() != newDS.isUseSecurityDomain()) {

            if (newDS.isUseSecurityDomain()) {

                undefineDsAttribute(oldDS.getDatasourceName(), "user-name");
                undefineDsAttribute(oldDS.getDatasourceName(), "password");
                writeDsAttribute(oldDS.getDatasourceName(), "security-domain", newDS.getSecurityDomain());
            } else {
                undefineDsAttribute(oldDS.getDatasourceName(), "security-domain");
                writeDsAttribute(oldDS.getDatasourceName(), "user-name", newDS.getUserName());
                writeDsAttribute(oldDS.getDatasourceName(), "password", newDS.getPassword());
            }
        }
        // With the style unchanged, only the attributes of that style are compared; they must be
        // non-null on the old VO for equals.
        if (oldDS.isUseSecurityDomain() == newDS.isUseSecurityDomain()) {
            if (newDS.isUseSecurityDomain()) {
                if (!oldDS.getSecurityDomain().equals(newDS.getSecurityDomain())) {
                    writeDsAttribute(oldDS.getDatasourceName(), "security-domain", newDS.getSecurityDomain());
                }
            } else {
                if (!oldDS.getUserName().equals(newDS.getUserName())) {
                    writeDsAttribute(oldDS.getDatasourceName(), "user-name", newDS.getUserName());
                }
                if (!oldDS.getPassword().equals(newDS.getPassword())) {
                    writeDsAttribute(oldDS.getDatasourceName(), "password", newDS.getPassword());
                }
            }
        }

        // @todo Verificar Server State
        if (getServerState().equals("reload-required")) {
            // Same reload-on-demand as the other modify methods.
            reloadConfiguration();
        }
    }

    /**
     * Verifica se o Security Domain existe
     *
     * @param name Nome do Security Domain
     * @return boolean
     * @throws CliException
     */
    public boolean checkIfSecurityDomainExists(String name) throws CliException {
        // Empty or null names fail before any request is made.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Informe o Nome do Security Domain");
        }
        // Fetches every domain recursively and compares names exactly, case included.
        List<SecurityDomainVO> securityDomains = getSecurityDomains();
        for (SecurityDomainVO securityDomainVO : securityDomains) {
            if (name.equals(securityDomainVO.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se o Data Source existe
     *
     * @param name Nome do Data Source
     * @return boolean
     * @throws CliException
     */
    public boolean checkIfDatasourceExists(String name) throws CliException {
        ModelNode request = new ModelNode();
        // A non-recursive read of the subsystem still lists the data-source children, which is
        // enough for a name check.
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(false);
        request.get("address").add("subsystem", "datasources");

        ModelNode response = execute(request);
        ModelNode datasources = response.get("data-source");
        if (datasources.isDefined()) {
            for (ModelNode dataSource : datasources.asList()) {
                String dataSourceName = dataSource.asProperty().getName();
                // Exact, case-sensitive comparison; getDatasource instead ignores case.
                if (dataSourceName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Obtem o Driver JDBC dos Data Source
     *
     * @return List<JdbcDriverVO> lista de Driver Jdbc
     * @throws CliException
     */
    public List<JdbcDriverVO> getJdbcDrivers() throws CliException {
        // Returns null, not an empty list, when the server gives no result.
        List<JdbcDriverVO> driverVOList = null;

        ModelNode request = new ModelNode();
        // installed-drivers-list is an operation on the datasources subsystem, returning one entry
        // per driver.
        request.get("operation").set("installed-drivers-list");
        request.get("address").add("subsystem", "datasources");

        ModelNode response = execute(request);

        if (response.isDefined()) {
            driverVOList = new ArrayList<>();
            for (ModelNode driver : response.asList()) {
                final JdbcDriverVO driverVO = new JdbcDriverVO();
                // Missing string fields become null, missing versions 0 and a missing compliance
                // flag false.
                driverVO.setDriverName(driver.get("driver-name").isDefined() ? driver.get("driver-name").asString() : null);
                driverVO.setDeploymentName(driver.get("deployment-name").isDefined() ? driver.get("deployment-name").asString() : null);
                driverVO.setModuleName(driver.get("driver-module-name").isDefined() ? driver.get("driver-module-name").asString() : null);
                driverVO.setModuleSlot(driver.get("module-slot").isDefined() ? driver.get("module-slot").asString() : null);
                driverVO.setDatasourceClassName(driver.get("driver-datasource-class-name").isDefined() ? driver.get("driver-datasource-class-name").asString() : null);
                driverVO.setXaDatasourceClassName(driver.get("driver-xa-datasource-class-name").isDefined() ? driver.get("driver-xa-datasource-class-name").asString() : null);
                driverVO.setClassName(driver.get("driver-class-name").isDefined() ? driver.get("driver-class-name").asString() : null);
                driverVO.setMajorVersion(driver.get("driver-major-version").isDefined() ? driver.get("driver-major-version").asInt() : 0);
                driverVO.setMinorVersion(driver.get("driver-minor-version").isDefined() ? driver.get("driver-minor-version").asInt() : 0);
                driverVO.setJdbcCompliant(driver.get("jdbc-compliant").isDefined() ? driver.get("jdbc-compliant").asBoolean() : false);
                driverVOList.add(driverVO);
            }
        }

        return driverVOList;
    }

    /**
     * Obtem os Security Domain do servidor
     *
     * @return List<SecurityDomainVO> Security Domain
     * @throws CliException
     */
    public List<SecurityDomainVO> getSecurityDomains() throws CliException {
        // Returns null when no security-domain child is defined.
        List<SecurityDomainVO> securityDomainVOList = null;

        ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get("address").add(SUBSYSTEM, "security");

        ModelNode response = execute(request);
        // Each element of the list is a property of domain name to its recursive content.
        ModelNode securityDomains = response.get("security-domain");

        if (securityDomains.isDefined()) {
            securityDomainVOList = new ArrayList<>();
            for (ModelNode security : securityDomains.asList()) {
                final SecurityDomainVO securityDomainVO = new SecurityDomainVO();
                securityDomainVO.setName(security.asProperty().getName());
                final ModelNode dataValues = security.asProperty().getValue();

                securityDomainVO.setCacheType(dataValues.get("cache-type").asString());

                final ModelNode authentication = dataValues.get("authentication");
                if (authentication.isDefined()) {
                    // The authentication node is read as a single property (e.g. classic = {...}),
                    // so only its value is used.
                    final ModelNode authDataValues = authentication.asProperty().getValue();

                    final ModelNode loginModule = authDataValues.get("login-modules");
                    if (loginModule.isDefined()) {
                        // Only the first login module of the list is copied into the VO.
                        final ModelNode lModule = loginModule.asList().get(0);

                        securityDomainVO.setLoginModule(lModule.get("code").asString());
                        securityDomainVO.setFlag(lModule.get("flag").asString());

                        final ModelNode moduleOptions = lModule.get("module-options");
                        if (moduleOptions.isDefined()) {
                            // Each option is a property; only "username" and "password" are kept
                            // and undefined values become empty strings.
                            for (ModelNode option : moduleOptions.asList()) {
                                if (option.isDefined()) {
                                    switch (option.asProperty().getName()) {
                                        case "username":
                                            securityDomainVO.setUsername(option.get("username").isDefined() ? option.get("username").asString() : "");
                                            break;
                                        case "password":
                                            securityDomainVO.setPassword(option.get("password").isDefined() ? option.get("password").asString() : "");
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                securityDomainVOList.add(securityDomainVO);
            }
        }

        return securityDomainVOList;
    }

    public DatasourceVO getDatasource(String datasourceName) throws CliException {
        final List<DatasourceVO> datasources = getDatasources();
        // Names are compared in lower case, so "MyDS" finds "myds"; returns null when nothing
        // matches.
        final String lowerDatasourceName = datasourceName.toLowerCase();
        for (DatasourceVO ds : datasources) {
            if (ds.getDatasourceName().toLowerCase().equals(lowerDatasourceName)) {
                return ds;
            }
        }
        return null;
    }

    /**
     * Obtem os Data Source do servidor
     *
     * @return List<DatasourceVO> Data Source
     * @throws CliException
     */
    public List<DatasourceVO> getDatasources() throws CliException {
        List<DatasourceVO> datasourceVOList = null;

        ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get("address").add(SUBSYSTEM, "datasources");

        ModelNode response = execute(request);
        // Each element is a property of data source name to its recursive attributes.
        ModelNode datasources = response.get("data-source");

        if (datasources.isDefined()) {
            datasourceVOList = new ArrayList<>();
            for (ModelNode dataSource : datasources.asList()) {
                final DatasourceVO datasourceVO = new DatasourceVO();
                datasourceVO.setDatasourceName(dataSource.asProperty().getName());
                final ModelNode dataValues = dataSource.asProperty().getValue();
                datasourceVO.setConnectionUrl(dataValues.get("connection-url").asString());
                datasourceVO.setDriverClass(dataValues.get("driver-class").asString());
                datasourceVO.setDriverName(dataValues.get("driver-name").asString());
                datasourceVO.setJndiName(dataValues.get("jndi-name").asString());
                datasourceVO.setUserName(dataValues.get("user-name").isDefined() ? dataValues.get("user-name").asString() : null);
                datasourceVO.setPassword(dataValues.get("password").isDefined() ? dataValues.get("password").asString() : null);
                datasourceVO.setSecurityDomain(dataValues.get("security-domain").isDefined() ? dataValues.get("security-domain").asString() : null);
                // The credential style is inferred: a defined security-domain attribute means the
                // security-domain style.
                datasourceVO.setUseSecurityDomain(datasourceVO.getSecurityDomain() != null);
                // Undefined pool sizes become 0, the same value createDatasource treats as "do not
                // send".
                datasourceVO.setMinPoolSize(dataValues.get("min-pool-size").isDefined() ? dataValues.get("min-pool-size").asInt() : 0);
                datasourceVO.setMaxPoolSize(dataValues.get("max-pool-size").isDefined() ? dataValues.get("max-pool-size").asInt() : 0);
                datasourceVO.setTransactionIsolation(dataValues.get("transaction-isolation").isDefined() ? dataValues.get("transaction-isolation").asString() : null);
                datasourceVO.setUseJta(dataValues.get("jta").asBoolean());
                datasourceVO.setUseCcm(dataValues.get("use-ccm").asBoolean());
                // Undefined flags default to false here, while jta and use-ccm are converted
                // directly.
                datasourceVO.setPrefill(dataValues.get("pool-prefill").isDefined() ? dataValues.get("pool-prefill").asBoolean() : false);
                datasourceVO.setCheckValidConnectionSql(dataValues.get("check-valid-connection-sql").isDefined() ? dataValues.get("check-valid-connection-sql").asString() : null);
                datasourceVO.setEnabled(dataValues.get("enabled").isDefined() ? dataValues.get("enabled").asBoolean() : false);
                datasourceVOList.add(datasourceVO);
            }
        }

        return datasourceVOList;
    }

    public String checkDeploymentStatus(String deployName) {
        return null;
    }

    /**
     * Obtem o Estado do Servidor
     *
     * @param serverPath Caminho do Servidor
     * @return String Estado do Servidor
     * @throws CliException
     */
    public String getServerState(String serverPath) throws CliException {
        ModelNode op = new ModelNode();
        op.get("operation").set(READ_ATTRIBUTE_OPERATION);
        op.get(NAME).set("server-state");
        return execute(op).asString();
    }

    /**
     * Obtem o Estado do Servidor
     *
     * @return String Status do Servidor
     * @throws CliException
     */
    public String getServerState() throws CliException {
        ModelNode op = new ModelNode();
        // Reads the root attribute server-state, e.g. "running" or "reload-required", as compared
        // by the modify methods.
        op.get("operation").set(READ_ATTRIBUTE_OPERATION);
        op.get(NAME).set("server-state");
        return execute(op).asString();
    }

    /**
     * Obtem informacoes sobre o servidor
     *
     * @return JBossVO Informacoes sobre o servidor
     * @throws CliException
     */
    public JBossVO getServerInfo() throws CliException {
        ModelNode op = new ModelNode();
        op.get("operation").set(READ_RESOURCE_OPERATION);
        // Non-recursive read of the root resource for the release attributes.
        ModelNode result = execute(op);

        JBossVO jBossVO = new JBossVO();
        // Running is set to true because reaching this line means the read above succeeded.
        jBossVO.setRunning(true);
        // Server state comes from a second request.
        jBossVO.setServerState(getServerState());
        jBossVO.setReleaseCodename(result.get("release-codename").asString());
        jBossVO.setReleaseVersion(result.get("release-version").asString());

        return jBossVO;
    }

    /**
     * Verifica se um deployment existe
     *
     * @param deploymentName Nome do deployment
     * @return boolean
     * @throws CliException
     */
    public boolean checkIfDeploymentExists(String deploymentName) throws CliException {
        // Exact, case-sensitive match against the deployment names only.
        for (String n : getDeploymentNames()) {
            if (n.equals(deploymentName)) {
                return true;
            }
        }
        return false;
    }

    private void readRootNode() throws CliException {
        // An empty address means the root, read recursively.
        rootNode = readResource(new ModelNode());
    }

    private ModelNode readResource(ModelNode address) throws CliException {
        ModelNode operation = new ModelNode();
        operation.get("operation").set(READ_RESOURCE_OPERATION);
        // recursive is sent as the string "true" here, unlike the boolean used elsewhere.
        operation.get(RECURSIVE).set("true");
        operation.get("address").set(address);
        return execute(operation);
    }

    public URI getWebUri() throws CliException {

        // Computed once; both the root model and the resulting URI stay cached afterwards.
        if (webUri == null) {
            if (rootNode == null) {
                readRootNode();
            }

            // Follows subsystem=web, connector=http to find the name of the socket binding that
            // connector uses.
            String socketBinding = rootNode.get(SUBSYSTEM).get(WEB).get("connector").get("http").get("socket-binding").asString();
            this.webUri = getBinding("http", socketBinding);
        }

        return this.webUri;
    }

    private URI getBinding(final String protocol, final String socketBinding) throws CliException {

        // Takes the first socket binding group listed in the root model.
        String socketBindingGroupName = rootNode.get("socket-binding-group").keys().iterator().next();
        ModelNode operation = new ModelNode();
        operation.get("address").get("socket-binding-group").set(socketBindingGroupName);
        operation.get("address").get("socket-binding").set(socketBinding);
        operation.get("operation").set(READ_ATTRIBUTE_OPERATION);
        operation.get(NAME).set("bound-address");
        // The bound address is read at runtime from the binding itself.
        String ip = execute(operation).asString();
        // Only an IPv6 address with a zone suffix is kept, minus the suffix: "fe80::1%eth0"
        // becomes "fe80::1"; any other address falls back to the constructor's host text.
        if (ip.contains(":") && ip.contains("%")) {
            ip = ip.split("%")[0];
        } else {
            ip = this.ip;
        }

        ModelNode portOp = new ModelNode();
        portOp.get("address").get("socket-binding-group").set(socketBindingGroupName);
        portOp.get("address").get("socket-binding").set(socketBinding);
        portOp.get("operation").set(READ_ATTRIBUTE_OPERATION);
        portOp.get(NAME).set("bound-port");
        // Fails with IllegalStateException naming group and binding when the port is undefined.
        int port = defined(execute(portOp), socketBindingGroupName + " -> " + socketBinding
                + " -> bound-port is undefined").asInt();

        return URI.create(protocol + "://" + ip + ":" + port);
    }

    /**
     * Returns the node unchanged when defined, otherwise throws IllegalStateException with the
     * given message.
     */
    private static ModelNode defined(ModelNode node, String message) {
        if (!node.isDefined()) {
            throw new IllegalStateException(message);
        }

        return node;
    }

    private boolean isEnterpriseArchive(String deploymentName) {
        return deploymentName.endsWith(POSTFIX_EAR);
    }

    private boolean isWebArchive(String deploymentName) {
        return deploymentName.endsWith(POSTFIX_WEB);
    }

    private List<String> extractEnterpriseArchiveContext(final ModelNode deploymentNode) {
        final List<String> contexts = new ArrayList<>();
        // Collects context roots only from web subdeployments; other subdeployments are skipped.
        if (deploymentNode.hasDefined(SUBDEPLOYMENT)) {
            for (ModelNode subdeployment : deploymentNode.get(SUBDEPLOYMENT).asList()) {
                // Each subdeployment entry holds one key, the subdeployment's name, e.g.
                // "web.war".
                final String deploymentName = subdeployment.keys().iterator().next();
                if (isWebArchive(deploymentName)) {
                    contexts.addAll(extractWebArchiveContext(subdeployment.get(deploymentName)));
                }
            }
        }

        return contexts;
    }

    private List<String> extractWebArchiveContext(final ModelNode deploymentNode) {
        final List<String> contextsNames = new ArrayList<>();
        // Walks subsystem, then web, then context-root, and returns an empty list if any level is
        // missing.
        if (deploymentNode.hasDefined(SUBSYSTEM)) {
            final ModelNode subsystem = deploymentNode.get(SUBSYSTEM);
            if (subsystem.hasDefined(WEB)) {
                final ModelNode webSubSystem = subsystem.get(WEB);
                if (webSubSystem.isDefined() && webSubSystem.hasDefined("context-root")) {
                    contextsNames.add(webSubSystem.get("context-root").asString());
                }
            }
        }
        return contextsNames;
    }

    private ModelNode createDeploymentAddress(String deploymentName) {
        // Address deployment=<name>, used for per-deployment reads.
        ModelNode address = new ModelNode();
        address.add("deployment", deploymentName);
        return address;
    }

    /**
     * Obtem os detalhes da Memoria usada pela JVM
     *
     * @return MemoriaVO
     * @throws CliException
     */
    public MemoriaVO getJvmDetails() throws CliException {
        MemoriaVO memoriaVO = new MemoriaVO();
        HeapVO heapVO = new HeapVO();

        ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get(INCLUDE_RUNTIME).set(true);
        // Address core-service=platform-mbean, type=memory; include-runtime is needed for the
        // usage values.
        request.get("address").add("core-service", "platform-mbean");
        request.get("address").add("type", "memory");
        ModelNode response = execute(request);
        ModelNode heap = response.get("heap-memory-usage");
        // If heap usage is undefined, the VO keeps its initial field values.
        if (heap.isDefined()) {
            heapVO.setInit(heap.get("init").asLong());
            heapVO.setCommitted(heap.get("committed").asLong());
            heapVO.setMax(heap.get("max").asLong());
            heapVO.setUsed(heap.get("used").asLong());
        }
        memoriaVO.setHeapMemoryUsage(heapVO);

        ModelNode nonHeap = response.get("non-heap-memory-usage");
        if (nonHeap.isDefined()) {
            heapVO = new HeapVO();
            heapVO.setInit(nonHeap.get("init").asLong());
            heapVO.setCommitted(nonHeap.get("committed").asLong());
            heapVO.setMax(nonHeap.get("max").asLong());
            heapVO.setUsed(nonHeap.get("used").asLong());
        }
        memoriaVO.setNonHeapMemoryUsage(heapVO);

        return memoriaVO;
    }

    /**
     * Obtem as estatisticas do Pool dos Datasources
     *
     * @return List<PoolStatisticsVO>
     * @throws CliException
     */
    public List<PoolStatisticsVO> getPoolStatistics() throws CliException {
        List<PoolStatisticsVO> poolStatisticsVOList = null;

        ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get("address").add(SUBSYSTEM, "datasources");

        ModelNode response = execute(request);
        ModelNode datasources = response.get("data-source");

        if (datasources.isDefined()) {
            poolStatisticsVOList = new ArrayList<>();
            for (ModelNode dataSource : datasources.asList()) {
                final PoolStatisticsVO poolStatisticsVO = new PoolStatisticsVO();
                poolStatisticsVO.setDatasourceName(dataSource.asProperty().getName());

                // One additional runtime read per data source, so N data sources cost N + 1
                // requests.
                final ModelNode op = new ModelNode();
                op.get("operation").set(READ_RESOURCE_OPERATION);
                // Pool statistics are runtime values, so include-runtime must be set for them to
                // appear.
                op.get(INCLUDE_RUNTIME).set(true);
                final ModelNode address = op.get("address");
                address.add(SUBSYSTEM, "datasources");
                address.add("data-source", poolStatisticsVO.getDatasourceName());
                address.add("statistics", "pool");

                final ModelNode returnVal = execute(op);

                poolStatisticsVO.setActiveCount(returnVal.get("ActiveCount").asInt());
                poolStatisticsVO.setAvailableCount(returnVal.get("AvailableCount").asInt());
                poolStatisticsVO.setAverageBlockingTime(returnVal.get("AverageBlockingTime").asLong());
                poolStatisticsVO.setAverageCreationTime(returnVal.get("AverageCreationTime").asLong());
                poolStatisticsVO.setCreatedCount(returnVal.get("CreatedCount").asInt());
                poolStatisticsVO.setDestroyedCount(returnVal.get("DestroyedCount").asInt());
                poolStatisticsVO.setMaxCreationTime(returnVal.get("MaxCreationTime").asLong());
                poolStatisticsVO.setMaxUsedCount(returnVal.get("MaxUsedCount").asInt());
                poolStatisticsVO.setMaxWaitTime(returnVal.get("MaxWaitTime").asLong());
                poolStatisticsVO.setTimedOut(returnVal.get("TimedOut").asInt());
                poolStatisticsVO.setTotalBlockingTime(returnVal.get("TotalBlockingTime").asLong());
                poolStatisticsVO.setTotalCreationTime(returnVal.get("TotalCreationTime").asLong());

                poolStatisticsVOList.add(poolStatisticsVO);
            }
        }
        return poolStatisticsVOList;
    }

    public List<String> getContextsNames(final String deploymentName) throws CliException {
        List<String> contexts = new ArrayList<>();
        // Reads the deployment recursively so subdeployments and their web subsystems are present.
        final ModelNode deploymentNode = readResource(createDeploymentAddress(deploymentName));
        if (isWebArchive(deploymentName)) {
            contexts = extractWebArchiveContext(deploymentNode);
        } else if (isEnterpriseArchive(deploymentName)) {
            contexts = extractEnterpriseArchiveContext(deploymentNode);
        }
        // Example: "app.ear" with subdeployment "web.war" at "/sipweb" gives ["/sipweb"]; names
        // ending neither in .war nor in .ear give an empty list.
        return contexts;
    }

    private ModelNode execute(ModelNode op) throws CliException {
        // Wraps the request as an Operation without attachments.
        return execute(OperationBuilder.create(op).build());
    }

    private ModelNode execute(Operation op) throws CliException {
        ModelNode result;
        try {
            // Any client exception is wrapped; a message containing "timed out" gets a fixed
            // message pointing to the server state, IP, port and firewall.
            result = client.execute(op);
        } catch (Exception e) {
            if (StringUtils.containsIgnoreCase(e.getMessage(), "timed out")) {
                throw new CliException(e.getMessage(), "O Servidor Nao Respondeu. Verifique o Estado do JBoss, o IP, a Porta e o Firewall.", e);
            }
            throw new CliException(e);
        }
        // On success only the "result" node is returned.
        if (result.hasDefined("outcome") && "success".equals(result.get("outcome").asString())) {
            return result.get("result");
        } else if (result.asString().toLowerCase().contains("duplicate")
                || result.asString().toLowerCase().contains("not found")) {
            // duplicate and not-found failures are tolerated
        } else {
            logger.error(result);
            // Other failures are logged in full and thrown with the server's failure-description
            // text.
            throw new CliException(result.get("failure-description").toString());
        }
        // Reached only for tolerated failures; the "result" of a failed response is normally
        // undefined, which callers such as checkSystemPropertyExists rely on.
        return result.get("result");
    }

    /**
     * Returns the live list, so callers may read or clear what plan runs recorded.
     */
    public Collection<Throwable> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    private static String encode(String secret) throws CliException {
        // Fixed key bytes from a literal, used with the platform's default Blowfish
        // transformation.
        byte[] kbytes = "jaas is the way".getBytes();
        SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The secret is converted with the platform's default charset; a null secret fails
            // here.
            byte[] encoding = cipher.doFinal(secret.getBytes());
            // The bytes are read as a signed two's-complement number, so leading zero bytes are
            // dropped from the hex text and a first byte with its high bit set yields a leading
            // minus sign.
            BigInteger n = new BigInteger(encoding);
            return n.toString(16);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException e) {
            throw new CliException(e);
        }
    }

    @Override
    public void close() {
        // Closes the client and ignores any failure while closing.
        StreamUtils.safeClose(this.client);
    }

}
