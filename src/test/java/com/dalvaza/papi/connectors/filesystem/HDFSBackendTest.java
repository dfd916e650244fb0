package com.dalvaza.papi.connectors.filesystem;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

/** The HDFS backend against Hadoop's MiniDFSCluster (one name node, one data node) on loopback, the tree copied in. */
public class HDFSBackendTest extends RemoteBackendTestBase {
    MiniDFSCluster cluster;

    @Override
    protected String start(File tree) throws Exception {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("hdfs").getAbsolutePath());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        // The copy below needs a ready cluster, so the call waits for the nodes to come up first.
        cluster.waitActive();
        cluster.getFileSystem().copyFromLocalFile(new Path(tree.getAbsolutePath()), new Path("/tree"));
        return "hdfs://127.0.0.1:" + cluster.getNameNodePort() + "/tree";
    }

    @Override
    protected void stop() {
        cluster.shutdown();
    }

    @Override
    protected void change(File tree, String path, String content) throws Exception {
        FileSystem fs = cluster.getFileSystem();
        // create with overwrite true replaces the file inside the cluster; the local tree is not
        // touched.
        try (FSDataOutputStream out = fs.create(new Path("/tree/" + path), true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected Map<String, String> failing() {
        return settings("hdfs://127.0.0.1:1/tree");
    }

    @Override
    protected void checkError(Exception e) {
        // the connector takes any error of the root's status for a missing root
        assertTrue(String.valueOf(e), String.valueOf(e).contains("root path does not exist: hdfs://127.0.0.1:1/tree"));
    }

    @Override
    protected boolean own(String meta) {
        return meta.startsWith("hdfs_") || meta.startsWith("owner_");
    }

    @Test
    public void listedAndNamedChildrenUseTheirRootsFileSystem() throws Exception {
        File tree = tmp.newFolder("tree");
        new File(tree, "one.txt").createNewFile();
        HDFSFileWrapper top = new HDFSFileWrapper(start(tree), null);
        try {
            // assertSame needs the very FileSystem object of the root, for both a listed child and
            // a child found by name, not merely an equal one.
            assertSame(top.fs, ((HDFSFileWrapper) top.enumerateFiles().next()).fs);
            assertSame(top.fs, ((HDFSFileWrapper) top.getChild("one.txt")).fs);
        } finally {
            stop();
        }
    }
}
