/*
 * Holds one flux's file configuration, read from and written to a FluxConfig XML element, and
 * resolves those names into files under a base directory. The XML framework fills it by calling
 * getAttributes for the element's attributes and addChild for each nested FileModel, which is kept
 * by code as an annexe. marshall writes the same attribute names back, plus every annexe. The
 * get…File methods store a default name when none is set and build a File under baseDirectory, so
 * setBaseDirectory should come first. duplicate builds a sibling copy for another flux, copying
 * the existing input files and stripping two elements from the general document.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FluxConfigModel implements XmlMarshallable
{
  private String generalFileName;
  
  private String infosGenesFileName;
  
  private Integer infosGenesNbLignes;
  
  private String lignesBudgetsFileName;
  
  private Integer lignesBudgetNbLignes;
  
  private String sommaireFileName;
  
  private String sommaireGenerationFileName;
  
  private Integer sommaireNbLignes;
  
  /**
   * Annexe files keyed by FileModel code. A later entry with the same code replaces the earlier
   * one, and iteration order, which marshall uses, is unspecified.
   */
  private Hashtable<String, FileModel> annexes = new Hashtable<>();
  
  // Fichier avec le Document Budgétaire généré
  private String generatedFileName;
  
  // Fichier de sortie de l'enrichissement
  private String fluxEnrichiFileName;
  
  private String errorsFileName;
  
  private String pdfFileName;
  
  private String xhtmlDirName;
  
  /**
   * Directory against which every file name is resolved. It is not part of the XML, so it comes
   * only from the setter, clone or duplicate.
   */
  private File baseDirectory;
  
  private NamespaceContext docBudgNsSCtx;
  
  /**
   * Element name that the parser mapping binds to this class and that marshall writes as the start
   * and end tag.
   */
  public static final QName QN = new QName("fr:gouv:interieur:odm:enrichissement:server:repository","FluxConfig");
  
  public FluxConfigModel(QName qn)
  {

  }

  @Override
  public void addCharacterData(String text) throws SAXException
  {
    // Nothing
  }

  @Override
  public void addChild(XmlMarshallable xm, QName qname) throws SAXException
  {
    // Only FileModel children are kept, keyed by their code. Any other child is dropped.
    if(qname.equals(FileModel.QN))
    {
      FileModel fm = (FileModel) xm;
      annexes.put(fm.getCode(), fm);
    }
  }

  @Override
  public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException
  {
    generalFileName = xa.getValue("general-file");
    infosGenesFileName = xa.getValue("infosGenes-file");
    // The count attributes stay null when absent, so marshall leaves them out again.
    infosGenesNbLignes = xa.getValue("infosGenesNbLines")!=null
        ? new Integer(xa.getIntValue("infosGenesNbLines"))
        : null;
    lignesBudgetsFileName = xa.getValue("lignesBudg-file");
    lignesBudgetNbLignes = xa.getValue("lignesBudgetNbLines")!=null
        ? new Integer(xa.getIntValue("lignesBudgetNbLines"))
            : null;
    sommaireFileName = xa.getValue("sommaire-file");
    sommaireNbLignes = xa.getValue("sommaireNbLines")!=null
        ? new Integer(xa.getIntValue("sommaireNbLines"))
            : null;
   
    // These names must match the ones written in marshall for a read/write round trip; for
    // example, summed-file maps to fluxEnrichiFileName. sommaireGenerationFileName is not read
    // from the XML.
    generatedFileName = xa.getValue("generated-file");
    errorsFileName = xa.getValue("errors-file");
    fluxEnrichiFileName = xa.getValue("summed-file");
    pdfFileName = xa.getValue("pdf-file");
    xhtmlDirName=xa.getValue("xhtml-dir");
    
    return this;
  }

  @Override
  public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qName, Attributes attributes)
  {
    return null;
  }

  @Override
  public void marshall(XmlOutputter xo)
  {
    // Each attribute is written only when non-null, so a default name stored earlier by a get…File
    // call is written out too.
    xo.startTag(QN);
    if(generalFileName!=null)
      xo.addAttribute("general-file", generalFileName);
    if(infosGenesFileName!=null)
      xo.addAttribute("infosGenes-file", infosGenesFileName);
    if(infosGenesNbLignes!=null)
      xo.addAttribute("infosGenesNbLines", infosGenesNbLignes.intValue());
    if(lignesBudgetsFileName!=null)
      xo.addAttribute("lignesBudg-file", lignesBudgetsFileName);
    if(lignesBudgetNbLignes!=null)
      xo.addAttribute("lignesBudgetNbLines", lignesBudgetNbLignes.intValue());
    if(sommaireFileName!=null)
      xo.addAttribute("sommaire-file", sommaireFileName);
    if(sommaireNbLignes!=null)
      xo.addAttribute("sommaireNbLines", sommaireNbLignes.intValue());
    if(generatedFileName!=null)
      xo.addAttribute("generated-file", generatedFileName);
    if(errorsFileName !=null)
      xo.addAttribute("errors-file", errorsFileName);
    if(fluxEnrichiFileName !=null)
      xo.addAttribute("summed-file", fluxEnrichiFileName);
    if(pdfFileName !=null)
      xo.addAttribute("pdf-file", pdfFileName);
    if(xhtmlDirName !=null)
      xo.addAttribute("xhtml-dir", xhtmlDirName);
    
    // Annexes are written as nested elements after the attributes, in Hashtable order rather than
    // insertion order.
    for(FileModel fm : annexes.values())
      fm.marshall(xo);
    
    xo.endTag(QN);
  }

  @Override
  public void validate() throws InvalidXmlDefinition
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public QName getQName()
  {
    return QN;
  }

  @Override
  public FluxConfigModel clone()
  {
    // Strings, Integers and File are immutable, so sharing them is enough. Only annexes are
    // deep-copied, each through FileModel.clone, so a later setFileNbLignes on the copy leaves
    // this instance untouched.
    FluxConfigModel other = new FluxConfigModel(QN);
    
    other.generalFileName = this.generalFileName;
    other.infosGenesFileName = this.infosGenesFileName;
    other.infosGenesNbLignes = this.infosGenesNbLignes;
    other.lignesBudgetsFileName = this.lignesBudgetsFileName;
    other.lignesBudgetNbLignes = this.lignesBudgetNbLignes;
    other.sommaireFileName = this.sommaireFileName;
    other.sommaireNbLignes = this.sommaireNbLignes;
    other.sommaireGenerationFileName = this.sommaireGenerationFileName;
    
    for(Map.Entry<String,FileModel> annexeEntry : this.annexes.entrySet())
      other.annexes.put(annexeEntry.getKey(), annexeEntry.getValue().clone());
    
    other.generatedFileName = this.generatedFileName;
    other.fluxEnrichiFileName = this.fluxEnrichiFileName;
    other.errorsFileName = this.errorsFileName;
    
    other.pdfFileName = this.pdfFileName;
    other.xhtmlDirName = this.xhtmlDirName;
    other.baseDirectory = this.baseDirectory;
    
    return other;
  }
  
  public FluxConfigModel duplicate(FluxModel duplicatedFluxModel) throws IOException, ParserConfigurationException, SAXException, TransformerException
  {
    // Output names are cleared, so the copy starts with no generated, enriched, error, PDF or
    // XHTML results of its own.
    FluxConfigModel other = clone();
    other.generatedFileName = null;
    other.fluxEnrichiFileName = null;
    other.errorsFileName = null;
    
    other.pdfFileName = null;
    other.xhtmlDirName = null;
    // The copy lives in a sibling directory named after the new flux id: base …/A with id B gives
    // …/B. this.baseDirectory must be set, or getParent throws a NullPointerException.
    other.baseDirectory = new File(this.baseDirectory.getParent(), duplicatedFluxModel.getId());
    
    // Copie des fichiers d'entrée
    if(this.getGeneralFile().exists())
      FileUtils.copyFileToDirectory(getGeneralFile(), other.baseDirectory);
    // Missing inputs are skipped rather than failing. Calls on this also store default names in
    // this when unset, and the copy resolves to the same names, either cloned or through the same
    // defaults.
    if(this.getInfosGenesFile().exists())
      FileUtils.copyFileToDirectory(getInfosGenesFile(), other.baseDirectory);
    if(getLignesBudgetFile().exists())
      FileUtils.copyFileToDirectory(getLignesBudgetFile(), other.baseDirectory);
    if(getSommaireFile().exists())
      FileUtils.copyFileToDirectory(getSommaireFile(), other.baseDirectory);
    if(getSommaireGenerationFile().exists())
      FileUtils.copyFileToDirectory(getSommaireGenerationFile(), other.baseDirectory);
    
    for(FileModel annexeFileModel : this.annexes.values())
    {
      // Annexe files are resolved from their stored name directly, without getAnnexeFile's
      // default.
      File anxFile = new File(this.baseDirectory, annexeFileModel.getFileName());
      
      if(anxFile.exists())
        FileUtils.copyFileToDirectory(anxFile, other.baseDirectory);
    }
    
    // Supppresion dans le document général des informations concernant le serveur
    
    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    // Needed because the lookups below match on namespace URI plus local name, which only works on
    // a namespace-aware DOM.
    domFactory.setNamespaceAware(true); // never forget this!
    // Pas de résolution d'entités ni de DTD externes
    domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
    File fileDuplicate = other.getGeneralFile();
    // The general file must exist in the new directory by now; if it was not copied above, this
    // parse fails with an IOException.
    Document dom = domBuilder.parse(fileDuplicate);
    
    boolean domUpdated = false;
    Element docBudgElt = dom.getDocumentElement();
    
    NodeList versionOutilNodes = docBudgElt.getElementsByTagNameNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire","VersionOutil");
    // The NodeList is live, so each removal shrinks it and item(0) is always the next match. The
    // loop ends once no VersionOutil remains.
    while(versionOutilNodes.getLength()>0)
    {
      Node n = versionOutilNodes.item(0);
      docBudgElt.removeChild(n);
      domUpdated = true;
    }
    
    NodeList scellementNodes = docBudgElt.getElementsByTagNameNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire","Scellement");
    // Only the first Scellement found is removed.
    if(scellementNodes.getLength()>0)
    {
      docBudgElt.removeChild(scellementNodes.item(0));
      domUpdated = true;
    }
    
    // The file is rewritten only when something was removed; otherwise it keeps its original
    // bytes.
    if(domUpdated)
    {
      Source source = new DOMSource(dom);
      StreamResult result = new StreamResult(other.getGeneralFile());
      
      // Saxon's factory is built directly, and its identity transformer serialises the DOM back
      // over the copy's general file.
      Transformer xformer = (new TransformerFactoryImpl()).newTransformer();
      xformer.setOutputProperty(OutputKeys.METHOD, "xml");
      
      xformer.transform(source, result);
    }
    
    return other;
  }

  public String getGeneralFileName()
  {
    return generalFileName;
  }

  public void setGeneralFileName(String generalFileName)
  {
    this.generalFileName = generalFileName;
  }

  public String getInfosGenesFileName()
  {
    return infosGenesFileName;
  }

  public void setInfosGenesFileName(String infosGenesFileName)
  {
    this.infosGenesFileName = infosGenesFileName;
  }

  public String getLignesBudgetsFileName()
  {
    return lignesBudgetsFileName;
  }

  public void setLignesBudgetsFileName(String lignesBudgetsFileName)
  {
    this.lignesBudgetsFileName = lignesBudgetsFileName;
  }

  /**
   * Null when no annexe has this code.
   */
  public String getFileName(String code)
  {
    FileModel fm=annexes.get(code);
    
    if(fm!=null)
      return fm.getFileName();
    else
      return null;
  }
  
  public void setFileName(String code, String fileName)
  {
    // A null name unregisters the annexe. A non-null name replaces any existing entry with a new
    // FileModel, so nothing set on the old one is carried over.
    if(fileName!=null)
      annexes.put(code, new FileModel(code, fileName));
    else
      annexes.remove(code);
  }

  public Integer getFileNbLignes(String code)
  {
    FileModel fm=annexes.get(code);
    
    if(fm!=null)
      return fm.getNbLines();
    else
      return null;
  }
  
  /**
   * Unknown codes are ignored. For a known code, the modification date is also set to now.
   */
  public void setFileNbLignes(String code, Integer nbLignes)
  {
    FileModel fm=annexes.get(code);
    
    if(fm!=null)
    {
      fm.setNbLines(nbLignes);
      fm.setLastModificationDate(new Date());
    }
  }

  public String getSommaireFileName()
  {
    return sommaireFileName;
  }

  public void setSommaireFileName(String sommaireFileName)
  {
    this.sommaireFileName = sommaireFileName;
  }
  
  public String getSommaireGenerationFileName()
  {
    return sommaireGenerationFileName;
  }

  public void setSommaireGenerationFileName(String sommaireGenerationFileName)
  {
    this.sommaireGenerationFileName = sommaireGenerationFileName;
  }

  
  public File getBaseDirectory()
  {
    return baseDirectory;
  }

  public void setBaseDirectory(File baseDirectory)
  {
    this.baseDirectory = baseDirectory;
  }
  
  public File getGeneralFile()
  {
    // A missing name is replaced by the default and stored, so the next marshall writes it: with
    // no name and base …/A this gives …/A/general.xml. With a null base directory, the File is
    // relative to the working directory.
    if(getGeneralFileName()==null)
      setGeneralFileName("general.xml");
    
    return new File(getBaseDirectory(), getGeneralFileName());
  }
  
  public File getInfosGenesFile()
  {
    // Same lazy default as getGeneralFile, here infosGenes.xml.
    if(getInfosGenesFileName()==null)
      setInfosGenesFileName("infosGenes.xml");
    
    return new File(getBaseDirectory(), getInfosGenesFileName());
  }
  
  public File getLignesBudgetFile()
  {
    // Same lazy default, here lignes-budget.xml.
    if(getLignesBudgetsFileName()==null)
      setLignesBudgetsFileName("lignes-budget.xml");
    
    return new File(getBaseDirectory(), getLignesBudgetsFileName());
  }
  
  public File getSommaireFile()
  {
    // Same lazy default, here sommaire.xml.
    if(getSommaireFileName()==null)
      setSommaireFileName("sommaire.xml");
    
    return new File(getBaseDirectory(), getSommaireFileName());
  }
  
  public File getSommaireGenerationFile()
  {
    // Same lazy default, here sommaireGeneration.xml; this name is kept in memory and by clone
    // only.
    if(getSommaireGenerationFileName()==null)
      setSommaireGenerationFileName("sommaireGeneration.xml");
    
    return new File(getBaseDirectory(), getSommaireGenerationFileName());
  }
  
  /**
   * An unknown annexe code is registered on the first call with the name code plus .xml, so code
   * ANX gives ANX.xml and that annexe appears in later marshall output.
   */
  public File getAnnexeFile(String annexe)
  {
    // XXX FIXME: à corriger si pas le même code que le fileName !!!
    if(getFileName(annexe)==null)
      setFileName(annexe, annexe+".xml");
    
    return new File(getBaseDirectory(), getFileName(annexe));
  }

  public Integer getInfosGenesNbLignes()
  {
    return infosGenesNbLignes;
  }

  public void setInfosGenesNbLignes(Integer infosGenesNbLignes)
  {
    this.infosGenesNbLignes = infosGenesNbLignes;
  }

  public Integer getLignesBudgetNbLignes()
  {
    return lignesBudgetNbLignes;
  }

  public void setLignesBudgetNbLignes(Integer lignesBudgetNbLignes)
  {
    this.lignesBudgetNbLignes = lignesBudgetNbLignes;
  }

  public Integer getSommaireNbLignes()
  {
    return sommaireNbLignes;
  }

  public void setSommaireNbLignes(Integer sommaireNbLignes)
  {
    this.sommaireNbLignes = sommaireNbLignes;
  }

  public String getErrorsFileName()
  {
    return errorsFileName;
  }

  public void setErrorsFileName(String errorsFileName)
  {
    this.errorsFileName = errorsFileName;
  }

  public String getGeneratedFileName()
  {
    return generatedFileName;
  }

  public void setGeneratedFileName(String generatedFileName)
  {
    this.generatedFileName = generatedFileName;
  }

  public String getFluxEnrichiFileName()
  {
    return fluxEnrichiFileName;
  }

  public void setFluxEnrichiFileName(String fluxEnrichiFileName)
  {
    this.fluxEnrichiFileName = fluxEnrichiFileName;
  }

  public String getPdfFileName()
  {
    return pdfFileName;
  }

  public void setPdfFileName(String pdfFileName)
  {
    this.pdfFileName = pdfFileName;
  }

  public String getXhtmlDirName()
  {
    return xhtmlDirName;
  }

  public void setXhtmlDirName(String xhtmlDirName)
  {
    this.xhtmlDirName = xhtmlDirName;
  }
}
