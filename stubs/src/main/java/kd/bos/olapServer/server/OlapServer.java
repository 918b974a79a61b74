// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import kd.bos.olapServer.common.CommandTypes;
import kd.bos.olapServer.common.ImmutablePropertyBag;
import kd.bos.olapServer.dataSources.BackupCommandInfo;
import kd.bos.olapServer.dataSources.ComputingCommandInfo;
import kd.bos.olapServer.dataSources.FunctionCommandInfo;
import kd.bos.olapServer.dataSources.MetadataCommandInfo;
import kd.bos.olapServer.dataSources.RecoveryCommandInfo;
import kd.bos.olapServer.dataSources.SaveCommandInfo;
import kd.bos.olapServer.dataSources.SelectCommandInfo;
import kd.bos.olapServer.function.FunctionDefine;
import kd.bos.olapServer.function.FunctionInfo;
import kd.bos.olapServer.metadata.MetadataTypes;
import kd.bos.olapServer.performanceStatistics.CommandContext;
import kd.bos.olapServer.performanceStatistics.CommandExecuteState;
import kd.bos.olapServer.replication.BackupType;
import kd.bos.olapServer.replication.ReplicationContext;
import kd.bos.olapServer.replication.ReplicationStatus;
import kd.bos.olapServer.security.PrivilegeType;
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugins;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The engine over one database folder: each sub-folder with a data file is a cube, loaded when the
 * server starts. Runs the commands on the cubes, setting the session's context, and keeps the
 * server state: plugins, health reports, replication and the olap backups in
 * {@code <root>/backup/olap}, root being the parent of the database folder.
 */
public final class OlapServer {
    private static final long MIN_FREE_SPACE = 100L << 20;
    private static final String BACKUP_EXT = ".backup";

    private final File databaseDir;
    private final File backupDir;
    private final Map<String, Cube> cubes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Long> backedUpVersions = new HashMap<>();
    private final OlapWorkspacePlugins plugins;
    private final HealthReportCollection healthReports = new HealthReportCollection();
    private volatile ReplicationStatus replicationStatus = ReplicationStatus.None;
    private volatile String adverseIP = "";

    /** {@code createIfMissing}: create the database folder when it does not exist, which is otherwise an error. */
    public OlapServer(String databasePath, boolean createIfMissing, long gcTime) {
        databaseDir = new File(databasePath).getAbsoluteFile();
        if (createIfMissing) databaseDir.mkdirs();
        if (!databaseDir.isDirectory()) throw new IllegalArgumentException("Database folder " + databasePath + " does not exist");
        backupDir = new File(new File(databaseDir.getParentFile(), "backup"), "olap");
        File[] folders = Objects.requireNonNull(databaseDir.listFiles(File::isDirectory));
        Arrays.sort(folders);
        for (File folder : folders) {
            Cube cube = Cube.load(folder);
            if (cube != null) cubes.put(cube.getName(), cube);
        }
        plugins = new OlapWorkspacePlugins(gcTime, cubes::containsKey);
    }

    public OlapWorkspacePlugins getPlugins() { return plugins; }

    public HealthReportCollection getHealthReports() { return healthReports; }

    public ReplicationStatus getReplicationStatus() { return replicationStatus; }

    /** The cube names, oldest first. */
    public List<String> getCubes() {
        synchronized (cubes) {
            return new ArrayList<>(cubes.keySet());
        }
    }

    public long getTransactionVersion(String cubeName) { return cube(cubeName).getTransactionVersion(); }

    public long getRowCount(String cubeName) { return cube(cubeName).getRowCount(); }

    /** JSON of the cube's name, dimensions, measures, transaction version and row count. */
    public String getCubeMetadata(String cubeName) { return cube(cubeName).metadata(); }

    /** {"name", "dimensions", "measures"}, the lists joined with commas. */
    public ImmutablePropertyBag getCubeProperties(String cubeName) { return new ImmutablePropertyBag(cube(cubeName).properties()); }

    /** {"name": member} for each distinct member of the dimension. */
    public Sequence<ImmutablePropertyBag> getMembers(String cubeName, String dimensionName) {
        List<ImmutablePropertyBag> members = new ArrayList<>();
        for (String member : cube(cubeName).members(dimensionName)) members.add(new ImmutablePropertyBag(Map.of("name", member)));
        return CollectionsKt.asSequence(members);
    }

    public List<FunctionDefine> getFunctionDefines() {
        return Cube.functions.stream().map(f -> new FunctionDefine(f.getName(), f.getDescription())).toList();
    }

    public FunctionInfo getFunctionInfo(String name) { return Cube.functionInfo(name); }

    /** Writes the rows that follow the command line of a write body to the session's cube. */
    public void write(SaveCommandInfo cmd, BufferedReader reader, OlapSession session) {
        write(cmd, Cube.parse(reader), session);
    }

    public void write(SaveCommandInfo cmd, Iterator<Object[]> rows, OlapSession session) {
        CommandContext ctx = begin(session);
        healthReports.check(session.getCubeName(), PrivilegeType.Write);
        cube(session.getCubeName()).write(ctx, cmd, rows);
        ctx.mark(CommandExecuteState.end);
    }

    /** Hands each row to {@code consumer}: the measures, then the members. */
    public void query(SelectCommandInfo cmd, OlapSession session, Function1<? super Object[], Unit> consumer) {
        CommandContext ctx = begin(session);
        cube(session.getCubeName()).select(ctx, cmd, consumer);
        ctx.mark(CommandExecuteState.end);
    }

    /** Writes the rows of {@link #query} to {@code out}, one JSON array a line (UTF-8). */
    public void queryStream(SelectCommandInfo cmd, OlapSession session, OutputStream out) {
        CommandContext ctx = begin(session);
        cube(session.getCubeName()).select(ctx, cmd, out);
        ctx.mark(CommandExecuteState.end);
    }

    /** Creates cube {@code cmd.name} (an existing name is an error) or drops it with its folder. */
    public void updateMetadata(MetadataCommandInfo cmd, OlapSession session) {
        CommandContext ctx = begin(session);
        String name = Objects.requireNonNull(cmd.getName(), "The metadata command names no cube");
        CommandTypes action = Objects.requireNonNull(cmd.getAction(), "The metadata command has no action");
        if (cmd.getMetadataType() != MetadataTypes.Cube) throw new IllegalArgumentException("Unsupported metadata type " + cmd.getMetadataType());
        healthReports.check(name, PrivilegeType.MetadataWrite);
        ctx.mark(CommandExecuteState.prepared);
        if (action == CommandTypes.create) {
            synchronized (cubes) {
                if (cubes.containsKey(name)) throw new IllegalArgumentException("Cube " + name + " already exists");
                Cube cube = Cube.create(new File(databaseDir, name), name, cmd.getDimensions(), cmd.getMeasures());
                ctx.setTransactionVersion(cube.getTransactionVersion());
                cubes.put(name, cube);
            }
        } else {
            Cube cube = cubes.get(name);
            if (cube != null) {
                cube.drop(ctx);
                cubes.remove(name, cube);
                plugins.cubeDropped(name);
            }
        }
        ctx.mark(CommandExecuteState.end);
    }

    public void computing(ComputingCommandInfo cmd, OlapSession session) {
        CommandContext ctx = begin(session);
        healthReports.check(session.getCubeName(), PrivilegeType.Compute);
        cube(session.getCubeName()).computing(ctx, cmd);
        ctx.mark(CommandExecuteState.end);
    }

    public Object executeFunction(FunctionCommandInfo cmd, OlapSession session) {
        CommandContext ctx = begin(session);
        Object result = cube(session.getCubeName()).function(ctx, cmd);
        ctx.mark(CommandExecuteState.end);
        return result;
    }

    /** Writes the session's cube to {@code out}, whatever the command's target. */
    public void backup(BackupCommandInfo cmd, OlapSession session, OutputStream out) {
        CommandContext ctx = begin(session);
        cube(session.getCubeName()).backup(ctx, out);
        ctx.mark(CommandExecuteState.end);
    }

    /** Creates or replaces cube {@code cmd.cubeName} from a backup stream. */
    public void recovery(RecoveryCommandInfo cmd, OlapSession session, InputStream in) {
        CommandContext ctx = begin(session);
        restore(cmd.getCubeName(), in, ctx);
        ctx.mark(CommandExecuteState.end);
    }

    /** Backs up each cube (Increment: each cube changed since the last call) into a new folder {@code <yyyyMMddHHmmss>-<type>}. */
    public synchronized void backupOlap(BackupType type) throws IOException {
        File folder = new File(backupDir, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + type.name());
        Files.createDirectories(folder.toPath());
        for (String name : getCubes()) {
            Cube cube = cubes.get(name);
            if (cube == null || type == BackupType.Increment && Objects.equals(backedUpVersions.get(name), cube.getTransactionVersion())) continue;
            try (OutputStream out = new FileOutputStream(new File(folder, name + BACKUP_EXT))) {
                backedUpVersions.put(name, cube.backup(new CommandContext(), out));
            }
        }
    }

    /** The paths of the olap backup folders, newest first. */
    public List<String> getBackupRecords() {
        File[] folders = backupDir.listFiles(File::isDirectory);
        if (folders == null) return new ArrayList<>();
        Arrays.sort(folders, Comparator.comparing(File::getName).reversed());
        return Arrays.stream(folders).map(File::getPath).toList();
    }

    /** Restores every cube in an olap backup folder, given by its path or its name. */
    public void recoveryOlap(String path) throws IOException {
        File[] files = path.isEmpty() ? null : backupDir.toPath().resolve(path).toFile().listFiles((dir, n) -> n.endsWith(BACKUP_EXT));
        if (files == null) throw new IllegalArgumentException("Backup folder " + path + " does not exist");
        Arrays.sort(files);
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                String name = file.getName();
                restore(name.substring(0, name.length() - BACKUP_EXT.length()), in, new CommandContext());
            }
        }
    }

    /** Reads the context-params masterSlaveRole (master, slave) and adverseIP of {@code <confPath>/web.xml}. */
    public void initReplication(String confPath, ReplicationContext context) throws Exception {
        Map<String, String> params = new HashMap<>();
        File webXml = new File(confPath, "web.xml");
        if (webXml.isFile()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = factory.newDocumentBuilder().parse(webXml);
            NodeList list = doc.getElementsByTagName("context-param");
            for (int i = 0; i < list.getLength(); i++) {
                Element param = (Element) list.item(i);
                params.put(text(param, "param-name"), text(param, "param-value"));
            }
        }
        String role = params.getOrDefault("masterSlaveRole", "");
        replicationStatus = role.equalsIgnoreCase("master") ? ReplicationStatus.Master
                : role.equalsIgnoreCase("slave") ? ReplicationStatus.Slave : ReplicationStatus.None;
        String ip = params.getOrDefault("adverseIP", "");
        adverseIP = ip.equalsIgnoreCase("none") ? "" : ip;
    }

    /** For a master with an adverseIP: {"slaveNum": ("1", ["slave1 > <adverseIP>"])}; otherwise empty. */
    public Map<String, Pair<String, Object>> getReplicationDisplayInfo() {
        if (replicationStatus != ReplicationStatus.Master || adverseIP.isEmpty()) return Map.of();
        return Map.of("slaveNum", new Pair<>("1", new ArrayList<>(List.of("slave1 > " + adverseIP))));
    }

    public void switchToMaster() { replicationStatus = ReplicationStatus.Master; }

    /** Fails when the disk of the database folder has less than 100 MB free. */
    public void checkExecuteByFreeSpace() {
        long free = databaseDir.getUsableSpace();
        if (free < MIN_FREE_SPACE) {
            throw new IllegalStateException("Only " + (free >> 20) + " MB are free on the disk of " + databaseDir + ", at least 100 MB are needed");
        }
    }

    public void close() { plugins.close(); }

    private void restore(String name, InputStream in, CommandContext ctx) {
        CubeData data = Cube.readData(in);
        ctx.mark(CommandExecuteState.prepared);
        Cube cube = cubes.get(name);
        if (cube == null) {
            synchronized (cubes) {
                cube = cubes.get(name);
                if (cube == null) {
                    CubeData start = new CubeData();
                    start.setTransactionVersion(data.getTransactionVersion());
                    Cube created = new Cube(new File(databaseDir, name), name, start);
                    created.restore(ctx, data);
                    cubes.put(name, created);
                    return;
                }
            }
        }
        cube.restore(ctx, data);
    }

    private Cube cube(String name) {
        Cube cube = cubes.get(name);
        if (cube == null) throw new IllegalArgumentException("Cube " + name + " does not exist");
        return cube;
    }

    private static CommandContext begin(OlapSession session) {
        CommandContext ctx = new CommandContext();
        session.setContext(ctx);
        return ctx;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
