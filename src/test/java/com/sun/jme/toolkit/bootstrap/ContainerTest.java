/*
 * Tests Container end to end by writing module folders of object files into a temporary modules
 * directory. The files are key=value lines or XML. Each test runs a fresh Container over that
 * directory with the test's class loader, then checks the TestBean instances and lifecycle events
 * left in TestBean's static INSTANCES and EVENTS. System properties such as process and modules
 * choose which modules run. setUp sets container.main.namespace.class to a no-op class, which the
 * first test clears. tearDown clears every property a test may set, so none leaks into the next
 * test.
 */
package com.sun.jme.toolkit.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File modules;

    @Before
    public void setUp() throws IOException {
        modules = folder.newFolder("modules");
        // TestBean keeps its records in static collections, so they are emptied before each test.
        TestBean.EVENTS.clear();
        TestBean.INSTANCES.clear();
        System.setProperty("container.main.namespace.class", MainNamespace_Nop.class.getName());
    }

    @After
    public void tearDown() {
        for (String name : Arrays.asList("container.main.namespace.class", "main.class", "process",
                "modules", "test.prefix")) {
            System.clearProperty(name);
        }
    }

    /**
     * Creates missing parent folders and ends every line with a newline; all object files in these
     * tests are written this way.
     */
    static void write(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        for (String line : lines) {
            writer.write(line + "\n");
        }
        writer.close();
    }

    private int run(String... args) throws Exception {
        Container container = new Container();
        container.setModulesDir(modules);
        // The container gets the test's own class loader before run is called.
        container.initClassLoader(getClass().getClassLoader());
        return container.run(args);
    }

    @Test
    public void startsModulesFromObjectFilesAndStopsThemInReverseOrder() throws Exception {
        String bean = ".class=" + TestBean.class.getName();
        // app's conf/modules names base, and main's reference=shared is expected to resolve to the
        // object defined in base.
        write(new File(modules, "app/conf/modules"), "# imports", "base");
        write(new File(modules, "base/shared"), bean, "name=shared");
        // The .common file in app gives count=7 to main, which sets no count itself; item's own
        // count=3 takes precedence over it.
        write(new File(modules, "app/.common"), "count=7");
        // Each value is converted to its setter's type: ${test.prefix} expands to p giving p-main,
        // #102030 becomes Color(0x10, 0x20, 0x30), SECONDS a TimeUnit and "a=/a, b=/b" an ordered
        // map of Files; .depends=shared puts shared's creation before main's.
        write(new File(modules, "app/main.bean"), bean, "name=${test.prefix}-main", "file=/tmp/x",
                "color=#102030", "unit=SECONDS", "paths=a=/a, b=/b", "reference=shared",
                ".depends=shared");
        // This .common gives the objects in main/ the attach method addItem, so child is passed to
        // main.addItem.
        write(new File(modules, "app/main/.common"), ".attach=addItem");
        // $parent is expected to resolve to main, the object whose folder holds child.
        write(new File(modules, "app/main/child"), bean, "name=child", "owner=$parent");
        // The dotted file name places item under main as well; main.items must list child first,
        // then item.
        write(new File(modules, "app/main.item.bean"), bean, "name=item", "count=3");
        // reference=main.child reaches child by its path through main.
        write(new File(modules, "app/ui/label"), bean, "name=label", "reference=main.child");
        // Cleared so the real main namespace runs and calls TestBean.main with the container and
        // the arguments.
        System.clearProperty("container.main.namespace.class");
        System.setProperty("main.class", TestBean.class.getName());
        System.setProperty("process", "app");
        System.setProperty("test.prefix", "p");

        // 0 is the exit status expected from a normal run.
        assertEquals(0, run("one", "two"));

        TestBean main = TestBean.INSTANCES.get("p-main");
        TestBean shared = TestBean.INSTANCES.get("shared");
        TestBean child = TestBean.INSTANCES.get("child");
        TestBean item = TestBean.INSTANCES.get("item");
        assertEquals(7, main.count);
        assertEquals(3, item.count);
        assertEquals(new File("/tmp/x"), main.file);
        assertEquals(new Color(0x10, 0x20, 0x30), main.color);
        assertEquals(TimeUnit.SECONDS, main.unit);
        Map<String, File> paths = new LinkedHashMap<String, File>();
        paths.put("a", new File("/a"));
        paths.put("b", new File("/b"));
        assertEquals(paths, main.paths);
        assertSame(shared, main.reference);
        assertSame(main, child.owner);
        assertEquals(Arrays.asList(child, item), main.items);
        assertSame(child, TestBean.INSTANCES.get("label").reference);
        assertTrue(TestBean.mainContainer instanceof Container);
        assertEquals(Arrays.asList("one", "two"), Arrays.asList(TestBean.mainArguments));
        int createShared = TestBean.EVENTS.indexOf("create shared");
        int createMain = TestBean.EVENTS.indexOf("create p-main");
        // The != -1 check makes sure shared was created at all before the positions are compared.
        assertTrue(createShared != -1 && createShared < createMain);
        // Stopping runs in reverse of the start order, so main, which depends on shared, stops
        // first.
        assertTrue(TestBean.EVENTS.indexOf("stop p-main") < TestBean.EVENTS.indexOf("stop shared"));
        assertTrue(TestBean.EVENTS.indexOf("start label") < TestBean.EVENTS.indexOf("stop label"));
    }

    @Test
    public void aFailingModuleStopsTheModulesStartedBeforeIt() throws Exception {
        String bean = ".class=" + TestBean.class.getName();
        write(new File(modules, "good/a"), bean, "name=good");
        // Neither failing module can build its object: one names a class that doesn't exist, the
        // other refers to an unknown object.
        write(new File(modules, "noclass/b"), ".class=no.such.Bean");
        write(new File(modules, "noref/c"), bean, "reference=no-such-object");
        // Lined up by index with failing: the run's exception must wrap ClassNotFoundException for
        // noclass and NameNotFoundException for noref.
        Class[] causes = {ClassNotFoundException.class, NameNotFoundException.class};
        String[] failing = {"noclass", "noref"};
        for (int i = 0; i < failing.length; i++) {
            TestBean.EVENTS.clear();
            // good is listed first, so it is created and started before the failing module is
            // tried.
            System.setProperty("modules", "good," + failing[i]);
            try {
                run();
                fail("The start of " + failing[i] + " did not fail");
            } catch (Exception e) {
                assertEquals(causes[i], e.getCause().getClass());
            }
            // After the failure, good must be stopped and destroyed, and the failing module
            // records no event at all.
            assertEquals(Arrays.asList("create good", "start good", "stop good", "destroy good"),
                    TestBean.EVENTS);
        }
    }

    @Test
    public void deploysProtoAndXmlObjectFiles() throws Exception {
        // XML form: properties are elements, and the nested child is attached with addItem, with
        // its owner set to $parent.
        write(new File(modules, "app/list.xml"),
                "<object class='" + TestBean.class.getName() + "'>",
                "  <property name='name'>list</property>",
                "  <property name='count'>5</property>",
                "  <child class='" + TestBean.class.getName() + "' attach='addItem'>",
                "    <property name='name'>entry</property>",
                "    <property name='owner'>$parent</property>",
                "  </child>",
                "</object>");
        // .prototype takes list.xml's settings, so copy keeps count 5 while its name is replaced.
        write(new File(modules, "app/copy.proto"), ".prototype=list.xml", "name=copy");
        System.setProperty("process", "app");

        run();

        TestBean list = TestBean.INSTANCES.get("list");
        TestBean copy = TestBean.INSTANCES.get("copy");
        assertEquals(5, list.count);
        assertEquals(5, copy.count);
        assertEquals(1, list.items.size());
        // The child's $parent must resolve to list, the object that contains it.
        assertSame(list, ((TestBean) list.items.get(0)).owner);
        assertTrue(TestBean.EVENTS.contains("start copy"));
    }
}
