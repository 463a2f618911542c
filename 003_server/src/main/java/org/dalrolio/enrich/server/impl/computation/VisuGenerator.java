/*
 * Runs an external DSC tool on a flux file as a background task, optionally followed by a
 * PRINT-COMP tool, then records the output file names and visualisation status on the flux model
 * and config and persists them through the server. Each constructor builds a Calculator in one
 * mode (seal, calculate with or without PDF, control only) and submits it to the server's task
 * runner; only the control-only constructor waits for the result. Calculator.call derives the
 * output names from the generated file name and builds a Properties set for each tool. It creates
 * the shared static launchers on first use, runs DSC, then runs PRINT-COMP once per state code or
 * once overall. Both tools get cache directories keyed by the worker thread's name, so tasks on
 * different threads use separate caches.
 */
package org.dalrolio.enrich.server.impl.computation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.SAXParserFactory;

import jonelo.jacksum.algorithm.AbstractChecksum;
import jonelo.jacksum.algorithm.MD;

import org.apache.commons.lang.StringUtils;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.ParamsUtils;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.ServerSaveException;
import org.dalrolio.enrich.server.impl.conf.models.FluxConfigModel;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lanceur de l'instance thread
 */
public class VisuGenerator {

  private static final Logger logger = LoggerFactory.getLogger(VisuGenerator.class);
  // Shared across instances so that each tool is loaded by a single classloader
  private static IsolatedToolLauncher dscToolLauncher;
  private static IsolatedToolLauncher printCompToolLauncher;

  /**
   * Lance la génération du compte financier avec scellement
   * 
   * @param user
   * @param server
   * @param fm
   * @param fcm
   * @param sealDate
   */
  public VisuGenerator(FluxModel fm, FluxConfigModel fcm, Date sealDate, EnrichUser user,
      ServerProvider server) {
    // Seal mode: this Calculator constructor forces calculation and PDF generation on. The
    // constructor returns as soon as the task is queued and drops the future, so the outcome shows
    // only as status on fm and in the logs.
    Callable<Boolean> calculator = new Calculator(fm, fcm, sealDate, user, server);
    FutureTask<Boolean> future = new FutureTask<Boolean>(calculator);
    server.getTaskRunner().execute(future);
  }

  /**
   * Lance la génération du compte financer, en faisant la synchronisation des sommaires et de la
   * remat maj des rapports bouton : Produire les rapports
   * 
   * @param user
   * @param server
   * @param fm
   * @param fcm
   */
  public VisuGenerator(FluxModel fm, FluxConfigModel fcm, boolean includePdfGeneration,
      boolean calculate, EnrichUser user,
      ServerProvider server) {
    logger.debug("new VisuGenerator");
    // Calculator takes the flags in the order (calculate, pdfGeneration), the reverse of this
    // constructor's parameter order.
    Callable<Boolean> calculator = new Calculator(fm, fcm, calculate, includePdfGeneration, user, server);
    FutureTask<Boolean> future = new FutureTask<Boolean>(calculator);
    server.getTaskRunner().execute(future);
  }

  /**
   * Lance le contrôle seul du flux et attend la fin du traitement.
   * 
   * @param fm
   * @param fcm
   * @param user
   * @param server
   */
  public VisuGenerator(FluxModel fm, FluxConfigModel fcm,
      EnrichUser user, ServerProvider server) {
    // Both flags are false, so DSC runs with action "ctrl-only" and no PDF step follows.
    Callable<Boolean> calculator = new Calculator(fm, fcm, false, false, user, server);
    FutureTask<Boolean> future = new FutureTask<Boolean>(calculator);
    server.getTaskRunner().execute(future);
    try {
      // Blocks until the task ends and ignores the Boolean result. A run that records its own
      // error and returns FALSE completes normally here. Only exceptions rethrown by call, or an
      // interrupt, become UnexpectedException.
      future.get();
    } catch (final InterruptedException ex) {
      throw new UnexpectedException(ex);
    } catch (final ExecutionException ex) {
      throw new UnexpectedException(ex);
    }

  }

  /**
   * Process logic.
   */
  private class Calculator implements Callable<Boolean> {
    private FluxModel fm;
    private FluxConfigModel fcm;
    private EnrichUser user;
    private ServerProvider server;
    private boolean calculate = true;
    private boolean pdfGeneration = false;
    private boolean seal = false;
    private Date sealDate = null;

    /**
     * 
     * @param fm
     * @param fcm
     * @param calculate
     * @param pdfGeneration
     * @param user
     * @param server
     */
    public Calculator (FluxModel fm, FluxConfigModel fcm, boolean calculate, boolean pdfGeneration,
        EnrichUser user, ServerProvider server) {
      this.fm = fm;
      this.fcm = fcm;
      this.user = user;
      this.calculate = calculate;
      this.server = server;
      this.pdfGeneration = pdfGeneration;
    }

    /**
     * 
     * @param fm
     * @param fcm
     * @param sealDate
     * @param user
     * @param server
     */
    public Calculator (FluxModel fm, FluxConfigModel fcm, Date sealDate,
        EnrichUser user, ServerProvider server) {
      this.fm = fm;
      this.fcm = fcm;
      this.user = user;
      this.server = server;
      this.calculate = true;
      this.pdfGeneration = true;
      this.sealDate = sealDate;
      this.seal = true;
    }

    /**
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Boolean call() throws Exception {
      String currentTool = null;
      // Semicolon-separated package list passed to each launcher's sharePackages when that
      // launcher is first built.
      final StringBuilder sharedPackages = new StringBuilder();
      sharedPackages.append("org.slf4j;org.apache.log4j");
      try {
        // Finds the package of the JVM's SAXParserFactory implementation and trims it to at most
        // three segments. For example, x.y.z.w.Impl gives x.y.z.w (3 dots), which is cut to x.y.z
        // (2 dots), and the loop stops.
        final SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        String className = saxFactory.getClass().getName();
        String packageName = className.substring(0, className.lastIndexOf("."));
        while (countDot(packageName) > 2) {
          packageName = packageName.substring(0, packageName.lastIndexOf("."));
        }
        sharedPackages.append(";").append(packageName);
      } catch (final Exception ex) {
        logger.error("finding saxFactory for isolatedToolLauncher");
      } catch (final Throwable t) {
        t.printStackTrace();
      }
      try {

        final File fSource =
            new File(fcm.getBaseDirectory(), fcm.getGeneratedFileName());

        String baseName = fcm.getGeneratedFileName();

        // Strips the last extension: "flux.xml" gives "flux", "flux-enrichi.xml" and
        // "flux-control.xml". A name without a dot makes substring throw; the outer catch then
        // sets VISU_ERROR and rethrows without saving.
        baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        final String targetFileName = baseName + "-enrichi.xml";
        final File fTarget = new File(fcm.getBaseDirectory(), targetFileName);

        final String ctrlFileName = baseName + "-control.xml";
        final File fCtrl = new File(fcm.getBaseDirectory(), ctrlFileName);


        final Properties configuration = server.getConfiguration();
        final Properties dscProps = prepareDscProperties(configuration, fSource, fTarget, fCtrl);
        final String dscJarFileName = configuration.getProperty("odm.dsc.jar.file");
        // A missing jar property or file throws before the status becomes GENERATING, so it
        // reaches the outer catch, not the inner one that saves.
        if (dscJarFileName == null) {
          throw new RuntimeException("Propriété odm.dsc.jar.file non définie.");
        }
        final File dscJarFile = new File(dscJarFileName);
        if (!dscJarFile.exists()) {
          throw new RuntimeException(dscJarFileName + " non trouvé.");
        }

        // The launcher is built only on the first call. Later calls reuse it with the jar and
        // shared packages it was created with, even if the configuration has changed since.
        // Tasks run on several worker threads, so the first build is made under the class lock.
        synchronized (VisuGenerator.class) {
          if (dscToolLauncher == null) {
            dscToolLauncher = new IsolatedToolLauncher(dscJarFile);
            dscToolLauncher.sharePackages(sharedPackages.toString());
          }
        }
        // Lancement de la visualisation
        int currentStatut = fm.getStatutVisualisation();
        fm.setStatutVisualisation(Constants.VISU_GENERATING);
        // Persists GENERATING before the tool runs so the in-progress state is stored.
        server.saveRepository();
        try {
          currentTool = "DSC";
          // In seal mode the first run uses action "seal". The second run calculates without the
          // seal date and without the clean-cache flag, so any cache cleaning from the
          // configuration applies only to the first run.
          dscToolLauncher.run(dscProps);
          if (sealDate != null) {
            dscProps.setProperty("dsc.action", "calculate");
            dscProps.remove("dsc.seal.date");
            dscProps.remove("dsc.clean.cache");
            dscToolLauncher.run(dscProps);
          }

          // Deletes the previous control file only when its name differs from the new one, so a
          // same-named file just written by DSC is kept. This also runs in control-only mode.
          if (fcm.getErrorsFileName() != null && !fcm.getErrorsFileName().equals(fCtrl.getName())) {
            final File f = new File(fcm.getBaseDirectory(), fcm.getErrorsFileName());
            f.delete();
          }
          fcm.setErrorsFileName(ctrlFileName);

          // Stamped before the calculate branch, so control-only runs update it too.
          fm.setLastRapportGeneration(new Date());
          if (calculate) {
            // Same rule as the control file: an older enriched file under a different name is
            // removed before the new name is recorded.
            if (fcm.getFluxEnrichiFileName() != null && !fcm.getFluxEnrichiFileName().equals(fTarget.getName())) {
              final File f = new File(fcm.getBaseDirectory(), fcm.getFluxEnrichiFileName());
              f.delete();
            }
            fcm.setFluxEnrichiFileName(targetFileName);
            // Saved before PRINT-COMP starts, so the enriched file name is kept even if PDF
            // generation fails afterwards.
            server.saveFluxConfig(fm, fcm);
            server.saveRepository();


            if (pdfGeneration) {
              // A PRINT-COMP failure is reported under its own name.
              currentTool = "PRINT-COMP";
              // With state codes, PRINT-COMP runs once per key. A failure is recorded on that code
              // with statut 4 and the loop moves on to the next code, so one bad code does not
              // stop the others.
              if (fm.getListCodeEtat() != null && !fm.getListCodeEtat().isEmpty()) {
                for (String code : fm.getListCodeEtat().keySet()) {
                  try {
                    currentTool = launcherPrintComp(baseName, configuration, fTarget, sharedPackages,
                        code);
                  } catch (final InvocationTargetException itEx) {
                    logger.error(itEx.getMessage(), itEx);
                    // The stored message comes from the wrapped cause, not from the
                    // InvocationTargetException wrapper.
                    final Throwable cause = itEx.getCause();
                    fm.getListCodeEtat().get(code).setStatut(4);
                    fm.getListCodeEtat().get(code).setErreur(
                        currentTool != null ? currentTool + " : " + cause.getMessage()
                            : cause.getMessage());
                  } catch (final Exception ex) {
                    logger
                        .error("Erreur durant la rematérialisation du code état : "
                            + code, ex);
                    fm.getListCodeEtat().get(code).setStatut(4);
                    fm.getListCodeEtat().get(code).setErreur(
                        currentTool != null ? currentTool + " : " + ex.getMessage()
                            : ex.getMessage());
                  } catch (final Throwable t) {
                    logger
                        .error("Erreur durant la rematérialisation du code état : "
                            + code, t);
                    fm.getListCodeEtat().get(code).setStatut(4);
                    fm.getListCodeEtat().get(code).setErreur(
                        currentTool != null ? currentTool + " : " + t.getMessage()
                            : t.getMessage());
                  }
                }
                // launcherPrintComp leaves GENERATING set for each code, so the status is reset
                // here. The previous status is restored unless it was GENERATING or ERROR, in
                // which case the flux becomes MODIFIED. For example, AVAILABLE before the run
                // stays AVAILABLE.
                if (currentStatut != Constants.VISU_GENERATING && currentStatut != Constants.VISU_ERROR) {
                  fm.setStatutVisualisation(currentStatut);
                } else {
                  fm.setStatutVisualisation(Constants.VISU_MODIFIED);
                }
              } else {
                // Without state codes a single run writes baseName.pdf and sets AVAILABLE itself.
                // A failure here is not caught locally and becomes the task's PRINT-COMP error
                // below.
                currentTool = launcherPrintComp(baseName, configuration, fTarget, sharedPackages, null);
              }
            } else {
              fm.setStatutVisualisation(Constants.VISU_NOT_AVAILABLE);
            }
          } else {
            // Control-only runs clear the recorded enriched, PDF and XHTML names; the files
            // themselves are not deleted here.
            fm.setStatutVisualisation(Constants.VISU_NOT_AVAILABLE);
            fcm.setFluxEnrichiFileName(null);
            fcm.setPdfFileName(null);
            fcm.setXhtmlDirName(null);
          }
          return Boolean.TRUE;
        } catch (final InvocationTargetException itEx) {
          logger.error(itEx.getMessage(), itEx);
          final Throwable cause = itEx.getCause();
          fm.setStatutVisualisation(Constants.VISU_ERROR);
          fm.setErrorMessage(currentTool != null ? currentTool + " : " + cause.getMessage()
              : cause.getMessage());
          return Boolean.FALSE;
        } catch (final Exception ex) {
          logger.error(ex.getMessage(), ex);
          fm.setStatutVisualisation(Constants.VISU_ERROR);
          fm.setErrorMessage(currentTool != null ? currentTool + " : " + ex.getMessage()
              : ex.getMessage());
          return Boolean.FALSE;
        } catch (final Throwable t) {
          logger.error(t.getMessage(), t);
          fm.setStatutVisualisation(Constants.VISU_ERROR);
          fm.setErrorMessage(currentTool != null ? currentTool + " : " + t.getMessage()
              : t.getMessage());
          return Boolean.FALSE;
        } finally {
          // Runs on every exit from the inner try, including the returns, so the final status and
          // file names are always persisted.
          server.saveFluxConfig(fm, fcm);
          server.saveRepository();
          logger.info("génération terminée");
        }
      } catch (Exception e) {
        fm.setStatutVisualisation(Constants.VISU_ERROR);
        logger.error(e.getMessage(), e);
        throw e;
      }
    }

    /**
     * Prepare DSC extension's properties.
     * 
     * @param configuration
     * @param fSource
     * @param fTarget
     * @param fCtrl
     * @return
     */
    protected Properties prepareDscProperties(final Properties configuration, final File fSource,
        final File fTarget, final File fCtrl) {
      // Maps server configuration and the three file paths to DSC's property names; optional
      // entries are added only when their source value is present.
      Properties dscProps;
      dscProps = new Properties();

      dscProps.setProperty("dsc.inherit-log-config", "true");
      if (configuration.getProperty("odm.dsc.url") != null) {
        dscProps.setProperty("dsc.base.url", configuration.getProperty("odm.dsc.url"));
      }
      if (configuration.getProperty("odm.dsc.skip.schema.validation") != null) {
        // Any value for the skip property, even "false", turns validation skipping on.
        dscProps.setProperty("dsc.skip.validating", "true");
      }
      dscProps.setProperty("dsc.private.inputfile", fSource.getAbsolutePath());
      dscProps.setProperty("dsc.private.outputfile", fTarget.getAbsolutePath());
      dscProps.setProperty("dsc.ctrl-target-file", fCtrl.getAbsolutePath());
      if (sealDate!=null) {
        dscProps.setProperty("dsc.action", "seal");
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dscProps.setProperty("dsc.seal.date", dateFormat.format(sealDate));
      } else {

        // When the flux has no stored seal date, DSC is told not to read a version.
        if (fm.getDateScellement()==null) {
          dscProps.setProperty("dsc.private.avoid.version-reading", "true");
        }
        dscProps.setProperty("dsc.action", calculate?"calculate":"ctrl-only");
      }

      final ParamsUtils.ProxyConfiguration proxyConf = ParamsUtils.getProxyConfig(configuration);

      // Proxy values are copied when non-null, even if empty, unlike the PRINT-COMP method, which
      // also skips empty strings.
      if (proxyConf.getHost() != null) {
        dscProps.setProperty("dsc.proxy.server", proxyConf.getHost());
      }
      if (proxyConf.getPort() != null) {
        dscProps.setProperty("dsc.proxy.port", proxyConf.getPort());
      }
      if (proxyConf.getUser() != null) {
        dscProps.setProperty("dsc.proxy.user", proxyConf.getUser());
      }
      if (proxyConf.getPassword() != null) {
        dscProps.setProperty("dsc.proxy.passwd", proxyConf.getPassword());
      }
      if (proxyConf.getDomain() != null) {
        dscProps.setProperty("dsc.proxy.domain", proxyConf.getDomain());
      }
      if (configuration.getProperty("odm.dsc.clean.cache") != null) {
        dscProps.setProperty("dsc.clean.cache", configuration.getProperty("odm.dsc.clean.cache"));
      }
      String dscCacheDirectoryHome =
          configuration.getProperty("root.location.temporaire");
      // A missing or empty temporary location falls back to the user's home directory.
      if (dscCacheDirectoryHome == null || "".equals(dscCacheDirectoryHome)) {
        dscCacheDirectoryHome = System.getProperty("user.home");
      }
      // Thread-specific id: the MD5 of the thread name, "-", then the name itself. Thread
      // "pool-1-thread-3" gives a cache directory ".dsc-<md5>-pool-1-thread-3".
      final String threadIdFromName =
          digest(Thread.currentThread().getName()) + "-" + Thread.currentThread().getName();

      final File dscCacheDirectory =
          new File(new File(dscCacheDirectoryHome), asValidFilename(".dsc-" + threadIdFromName));

      dscProps.setProperty("dsc.cache.directory", dscCacheDirectory.getAbsolutePath());

      // The local repository is a "dsc" directory beside the per-thread caches, so every thread
      // shares it.
      dscProps.setProperty("dsc.local.repository.url", dscCacheDirectory.getParentFile()
          .getAbsolutePath()
          + File.separator + "dsc");
      return dscProps;
    }

    /**
     * Prepare PrintComp extension's properties.
     * 
     * @param configuration
     * @param sourceFile
     * @param pdfFile
     * @param codeEtat
     * @return
     */
    protected Properties preparePrintCompProperties(final Properties configuration,
        final File sourceFile,
        final File pdfFile, final String codeEtat) {
      // Same scheme as the DSC properties, but the XHTML output directory sits next to the PDF and
      // is optionally narrowed by a state code.
      Properties printCompProps;
      printCompProps = new Properties();
      String urlFileCacheDir =
          configuration.getProperty("root.location.temporaire");
      if (urlFileCacheDir == null || "".equals(urlFileCacheDir)) {
        urlFileCacheDir = System.getProperty("user.home");
      }
      final File cacheDir = new File(urlFileCacheDir, ".print-comp");

      String dirXhtml = "xhtml";

      // A state code adds its own property and output subdirectory. Code "A1" gives xhtml/xhtml-A1
      // under the PDF's parent directory.
      if (codeEtat != null) {
        printCompProps.setProperty("print-comp.code.etat", codeEtat);
        dirXhtml += "/xhtml-" + codeEtat;
      }

      final File xhtmlDir = new File(pdfFile.getParent(), dirXhtml);

      printCompProps.setProperty("print-comp.inherit-log-config", "true");
      printCompProps.setProperty("print-comp.cache.directory", cacheDir.getAbsolutePath());
      // Falls back to a built-in resources URL when the configuration does not define one.
      printCompProps.setProperty("print-comp.resources.base.url", configuration.getProperty(
          "odm.print-comp.url", "http://components.example/composants/remat"));
      printCompProps.setProperty("print-comp.private.inputfile", sourceFile.getAbsolutePath());
      printCompProps.setProperty("print-comp.private.outputfile", pdfFile.getAbsolutePath());
      printCompProps.setProperty("print-comp.outputXhtmlDir", xhtmlDir.getAbsolutePath());

      final String cleanCache = configuration.getProperty("odm.print-comp.clean.cache");
      // Any non-empty value requests cache cleaning, which is passed to the tool as "yes".
      if (cleanCache != null && cleanCache.length() > 0) {
        printCompProps.setProperty("print-comp.clean.caches", "yes");
      }

      final ParamsUtils.ProxyConfiguration proxyConf = ParamsUtils.getProxyConfig(configuration);

      // Here a proxy value is copied only when it is both non-null and non-empty.
      if (proxyConf.getHost() != null && proxyConf.getHost().length() > 0) {
        printCompProps.setProperty("print-comp.proxy.server", proxyConf.getHost());
      }
      if (proxyConf.getPort() != null && proxyConf.getPort().length() > 0) {
        printCompProps.setProperty("print-comp.proxy.port", proxyConf.getPort());
      }
      if (proxyConf.getUser() != null && proxyConf.getUser().length() > 0) {
        printCompProps.setProperty("print-comp.proxy.user", proxyConf.getUser());
      }
      if (proxyConf.getPassword() != null && proxyConf.getPassword().length() > 0) {
        printCompProps.setProperty("print-comp.proxy.password", proxyConf.getPassword());
      }
      if (proxyConf.getDomain() != null && proxyConf.getDomain().length() > 0) {
        printCompProps.setProperty("print-comp.proxy.domain", proxyConf.getDomain());
      }

      String printCompCacheDirectoryHome =
          configuration.getProperty("root.location.temporaire");
      if (printCompCacheDirectoryHome == null || "".equals(printCompCacheDirectoryHome)) {
        printCompCacheDirectoryHome = System.getProperty("user.home");
      }
      final String threadIdFromName =
          digest(Thread.currentThread().getName()) + "-" + Thread.currentThread().getName();

      // Per-thread cache named ".print-comp-<md5>-<thread name>", built the same way as the DSC
      // cache.
      final File printCompCacheDirectory =
          new File(new File(printCompCacheDirectoryHome), asValidFilename(".print-comp-"
              + threadIdFromName));

      printCompProps.setProperty("print-comp.cache.directory",
          printCompCacheDirectory.getAbsolutePath());

      printCompProps.setProperty("print-comp.local.repository.url", printCompCacheDirectory.getParentFile()
          .getAbsolutePath()
          + File.separator + "print-comp");
      return printCompProps;
    }

    /**
     * Hashes the string's bytes in the platform default charset with MD5 and returns the
     * checksum's formatted text. If MD5 is unavailable, the input is returned unchanged.
     */
    private String digest(final String str) {
      try {
        final byte[] rawStr = str.getBytes();

        final AbstractChecksum md5 = new MD("MD5");
        md5.update(rawStr, 0, rawStr.length);

        return md5.getFormattedValue();
      } catch (final NoSuchAlgorithmException ex) {
        return str;
      }
    }

    /**
     * Replaces each match of the pattern (such as '/', ':', '?', '|', '>', quotes, line breaks and
     * tabs) with '_' and truncates to 255 characters. Null gives an empty string.
     */
    private String asValidFilename(final String str) {
      if (str == null) {
        return "";
      }

      final String validName = str.replaceAll("/|\\n|\\r|\\t|\\f|`|\\?|\\*'|\\|<|>|\\||\"|:", "_");

      return StringUtils.left(validName, 255);
    }

    private String launcherPrintComp(String baseName, final Properties configuration,
        final File fTarget, final StringBuilder sharedPackages, String codeEtat)
        throws Throwable, IOException,
        RuntimeException,
        ServerSaveException {
      // Always "PRINT-COMP"; call uses the return value to keep the tool name for its error
      // messages.
      String currentTool;
      currentTool = "PRINT-COMP";
      // "flux" with code "A1" gives "flux-A1.pdf"; without a code it gives "flux.pdf".
      final String pdfFileName =
          baseName + (codeEtat != null ? "-" + codeEtat : "") + ".pdf";


      final File fPdf = new File(fcm.getBaseDirectory(), pdfFileName);
      // Resolves to the same directory that preparePrintCompProperties gives the tool, because
      // fPdf's parent is the base directory.
      final File dirXhtml =
          new File(fcm.getBaseDirectory(), "xhtml" + (codeEtat != null ? "/xhtml-" + codeEtat : ""));
      final Properties printCompProps = preparePrintCompProperties(configuration, fTarget, fPdf, codeEtat);
      final String printCompJarFileName = configuration.getProperty("odm.print-comp.jar.file");
      // The jar is checked on every call, but the launcher is built only once and keeps the first
      // jar for all later calls.
      if (printCompJarFileName == null) {
        throw new RuntimeException("Propriété odm.print-comp.jar.file non définie.");
      }
      final File printCompJarFile = new File(printCompJarFileName);
      if (!printCompJarFile.exists()) {
        throw new RuntimeException(printCompJarFileName + " non trouvé.");
      }

      synchronized (VisuGenerator.class) {
        if (printCompToolLauncher == null) {
          printCompToolLauncher = new IsolatedToolLauncher(printCompJarFile);
          printCompToolLauncher.sharePackages(sharedPackages.toString());
        }
      }

      // Set again for each call, so per-code runs leave GENERATING for call to replace after its
      // loop.
      fm.setStatutVisualisation(Constants.VISU_GENERATING);
      server.saveRepository();

      // Removes the previous XHTML output before the tool runs. With a code it deletes
      // <xhtmlDirName>/<xhtmlDirName>-<code>, which is xhtml/xhtml-A1 when the recorded name is
      // "xhtml". Without a code it deletes the whole directory.
      if (fcm.getXhtmlDirName() != null) {
        File f;
        if (codeEtat != null) {
          f =
              new File(fcm.getBaseDirectory() + File.separator + fcm.getXhtmlDirName(),
                  fcm.getXhtmlDirName() + "-" + codeEtat);
        } else {
          f = new File(fcm.getBaseDirectory(), fcm.getXhtmlDirName());
        }
        server.deleteRecurse(f);
      }

      // Any exception from the tool propagates to call, which records it on the state code or on
      // the flux.
      printCompToolLauncher.run(printCompProps);

      if (codeEtat != null) {
        int nbErreur = 0;
        StringBuilder messageErreur = new StringBuilder();

        // Both dates are stamped up front; the last-generation date is reset to null below if an
        // output is missing.
        fm.getListCodeEtat().get(codeEtat).setDateDemandeGeneration(new Date());
        fm.getListCodeEtat().get(codeEtat).setDateDerniereGeneration(new Date());
        fm.getListCodeEtat().get(codeEtat).setGenerer(true);
        if (fPdf.exists()) {
          fm.getListCodeEtat().get(codeEtat).setLienVisuPdf(fPdf.getName());
        } else {
          logger.error("Le fichier PDF n'a pas été trouvé : "
              + dirXhtml.getAbsolutePath() + " - " + fPdf.getName() + " " + codeEtat);
          fm.getListCodeEtat().get(codeEtat).setLienVisuPdf(null);
          messageErreur.append("La rematérialisation n'a pas retournée de fichier PDF");
          nbErreur++;
        }
        // An existing, non-empty directory counts as HTML output; the link is relative to the base
        // directory, for example "xhtml/xhtml-A1".
        if (dirXhtml.exists() && dirXhtml.listFiles() != null && dirXhtml.listFiles().length > 0) {
          fcm.setXhtmlDirName("xhtml");
          fm.getListCodeEtat().get(codeEtat).setLienVisuHtml("xhtml/"
              + dirXhtml.getName());

          // A single output file is renamed to index.html.
          if (dirXhtml.listFiles().length == 1) {
            dirXhtml.listFiles()[0].renameTo(new File(dirXhtml, "index.html"));
          }
        } else {
          logger.error("Le fichier XHTML n'a pas été trouvé : "
              + dirXhtml.getAbsolutePath() + " - " + dirXhtml.getName() + " " + codeEtat);
          // A missing or empty output directory is removed so no stale directory stays linked.
          server.deleteRecurse(dirXhtml);
          dirXhtml.delete();
          fm.getListCodeEtat().get(codeEtat).setLienVisuHtml(null);
          messageErreur.append("La rematérialisation n'a pas retournée de fichier HTML");
          nbErreur++;
        }

        // Counts missing outputs: 0 gives statut 2 with generer false, 1 gives statut 1 with that
        // output's message, and 2 gives statut 4 with a combined message.
        if (nbErreur == 1) {
          fm.getListCodeEtat().get(codeEtat).setDateDerniereGeneration(null);
          fm.getListCodeEtat().get(codeEtat).setErreur(messageErreur.toString());
          fm.getListCodeEtat().get(codeEtat).setStatut(1);

        } else if (nbErreur == 2) {
          fm.getListCodeEtat().get(codeEtat).setDateDerniereGeneration(null);
          fm.getListCodeEtat().get(codeEtat).setErreur("La rematérialisation n'a pas retourné de fichier !");
          fm.getListCodeEtat().get(codeEtat).setStatut(4);
        } else {
          fm.getListCodeEtat().get(codeEtat).setGenerer(false);
          fm.getListCodeEtat().get(codeEtat).setStatut(2);
        }

      }

      // The previous overall PDF is deleted only in no-code runs and only when its name differs
      // from the new one.
      if (fcm.getPdfFileName() != null && !fcm.getPdfFileName().equals(pdfFileName) && codeEtat == null) {
        final File f = new File(fcm.getBaseDirectory(), fcm.getPdfFileName());
        f.delete();
      }

      // Only the no-code run marks the flux AVAILABLE and records the PDF and XHTML names on the
      // config.
      if (codeEtat == null) {

        fm.setStatutVisualisation(Constants.VISU_AVAILABLE);

        fm.setLastPdfGeneration(new Date());

        fcm.setPdfFileName(pdfFileName);
        fcm.setXhtmlDirName("xhtml");
      }

      return currentTool;
    }

  }

  /**
   * Counts '.' characters; call uses it to trim a package name to at most three segments.
   */
  private static int countDot(final String s) {
    int ret = 0;
    for (char c : s.toCharArray()) {
      if (c == '.') {
        ret++;
      }
    }
    return ret;
  }
}
