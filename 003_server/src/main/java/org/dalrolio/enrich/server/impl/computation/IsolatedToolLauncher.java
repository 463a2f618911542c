package org.dalrolio.enrich.server.impl.computation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Cette classe lance un outil. Cet outil est embarqué dans un jar qui possède un manifest décrivant une classe qui fonctionne comme un
 * main. L'outil est exécuté dans un classloader isolé.
 * 
 */
public class IsolatedToolLauncher {

    private File toolJarFile;

    private ToolClassLoader toolClassLoader;

    public IsolatedToolLauncher( File toolJarFile) throws IOException {
        this.toolJarFile = toolJarFile;
        this.toolClassLoader = new ToolClassLoader( toolJarFile.getCanonicalFile().toURI().toURL());
    }

    /**
     * Les packages partagés sont chargés à partir du classloader de ce fichier.
     * 
     * @param packages packages séparés par des ;
     */
    public void sharePackages( String packages) {
        this.toolClassLoader.sharePackages(packages);
    }

    /**
     * The manifest must name in Main-Class a public class with a public constructor taking
     * Properties and a public no-argument run method.
     */
    public void run(Properties properties) throws Throwable {

        String mainClass;
        try (JarFile jar = new JarFile( toolJarFile)) {
            mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class");
        }

        // cette instruction réalise la bascule du context classloader.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        // The context class loader is switched so that tool code resolving through it sees the
        // jar's classes. The finally block restores it even when the tool fails.
        Thread.currentThread().setContextClassLoader( toolClassLoader);

        // Exceptions from both the constructor and run arrive wrapped in
        // InvocationTargetException.
        try {
            
            // on obtient une instance de la classe principale
            Class toolMainClass = toolClassLoader.loadClass( mainClass);
            Constructor toolConstructor = toolMainClass.getConstructor( new Class[]{Properties.class});
            Object tool = toolConstructor.newInstance(new Object[]{properties});

            // on invoque la méthode run, il faut déclarer les exceptions, d'où l'exception InvocationTargetException
            Method runMethod = toolMainClass.getMethod("run", new Class[]{});
            runMethod.invoke( tool, new Object[] {});

        } catch ( InvocationTargetException ex) {
            // si la cause est une Exception, on la lance, sinon on lance l'exception de base
            if ((ex.getCause() != null) && (ex.getCause() instanceof Exception)) {
                // Only causes that are Exceptions are unwrapped; an Error cause stays wrapped.
                throw (Exception) ex.getCause();
            } else {
                throw ex;
            }

        } finally {
            // on rétablit automatiquement le context classloader d'origine
            Thread.currentThread().setContextClassLoader( originalClassLoader);
        }
        
    }

    private static class ToolClassLoader extends URLClassLoader {

        private List<String> sharedPackages = new ArrayList<String>();

        public ToolClassLoader(URL toolJarURL) {
            // With a null parent, only the bootstrap loader is asked before this jar, so the
            // caller's classes stay invisible unless their package is shared.
            super( new URL[] {toolJarURL}, null);
        }

        public void sharePackages( String packages) {
            String[] pkgs = packages.split(";");
            this.sharedPackages.addAll(Arrays.asList(pkgs));
        }

        @Override
        protected Class<?> findClass( String name) throws ClassNotFoundException {
            // This is reached only after the bootstrap loader fails. Shared classes come from the
            // loader of this launcher, so both sides use the same Class objects.
            if (isShared(name)) {
                return this.getClass().getClassLoader().loadClass(name);
            } else {
                return super.findClass(name);
            }
        }

        private boolean isShared( String name) {
            for (String pkg : sharedPackages) {
                // This is a plain prefix test, so "org.a" also matches "org.ab.X". An empty entry,
                // as split from "a;;b", matches every name.
                if (name.startsWith(pkg)) return true;
            }
            return false;
        }

    }

}
