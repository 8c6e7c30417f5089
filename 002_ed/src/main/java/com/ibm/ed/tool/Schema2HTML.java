package com.ibm.ed.tool;

import com.ibm.piri.util.ldap.schema.IBMSchemaReader;
import com.ibm.piri.util.ldap.schema.SchemaData;
import com.ibm.piri.util.rexx.Rexx;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This is a command-line tool that reads LDAP schema data through JNDI, writes it as XML, and
 * turns it into HTML with a given XSL stylesheet.
 */
public class Schema2HTML {
	
	private static final String EC = "Schema2HTML";

    /**
     * Gets the schema attributes of an LDAP objectclasses and writes out properly formatted XML
     * and transforms it into properly formatted HTML.  Accepted modes are:<br>
     * <ol>
     * <li>attr - Gets all attribute definitions associated with objectclasses passed in on the
     *            command line.</li>
     * <li>user-oc - Gets only specified objectclass definitions as passed in on the command line</li>
     * <li>oc - Gets all objectclasses in the schema as well as their descriptions.</li>
     * </ol>
     *
     * @param args The required arguments are:<br>
     *             &nbsp;&nbsp;&nbsp;&nbsp;- type of schema info to get (attr, user-oc or oc)<br>
     *             &nbsp;&nbsp;&nbsp;&nbsp;- LDAP URL<br>
     *             &nbsp;&nbsp;&nbsp;&nbsp;- base of the subtree to access (excluding the LDAP URL)<br>
     *             &nbsp;&nbsp;&nbsp;&nbsp;- name of XSL file<br>
     *             &nbsp;&nbsp;&nbsp;&nbsp;- name of the directory to write the XML & HTML files<br>
     *             &nbsp;&nbsp;&nbsp;&nbsp;- for "type" of user-oc and oc only: name of HTML file<br>
     *             &nbsp;&nbsp;&nbsp;&nbsp;- for "type" of user-oc only: list of user-defined objectclasses<br>
     */
    public static void main(String[] args) {
        /**
         * - get required arguments
         * - request schema info from server
         * - write out the schema info into an XML file
         * - transform XML file into an HTML file using the passed-in XSL file
         */
        // get and validate required arguments
        if (args.length < 5) {
            System.err.println("Usage: java Schema2HTML attr LDAPURL BASE XSLFILE OUTPUTDIR [OBJECTCLASS [OBJECTCLASS [OBJECTCLASS [...]]]]");
            System.err.println("Usage: java Schema2HTML user-oc LDAPURL BASE XSLFILE OUTPUTDIR HTMLFILENAME OBJECTCLASS [OBJECTCLASS [OBJECTCLASS [...]]]");
            System.err.println("       java Schema2HTML oc LDAPURL BASE XSLFILE OUTPUTDIR HTMLFILENAME");
            // Exit code 1 signals bad arguments; a missing XSL file exits with 2.
            System.exit(1);
        }
        String type = args[0];
        // The type is matched without regard to case, so "ATTR" and "Oc" are accepted too.
        if (!type.equalsIgnoreCase("attr") && !type.equalsIgnoreCase("user-oc") && !type.equalsIgnoreCase("oc")) {
            System.err.println("Schema2HTML: Invalid type: " + type);
            System.exit(1);
        }
        // The oc mode needs exactly six arguments and user-oc at least seven. The attr mode
        // accepts five or more, and the first check has already enforced that minimum.
        if ((type.equalsIgnoreCase("oc") && args.length != 6) ||
            (type.equalsIgnoreCase("user-oc") && args.length < 7)) {
            System.err.println("Usage: java Schema2HTML attr LDAPURL BASE XSLFILE OUTPUTDIR [OBJECTCLASS [OBJECTCLASS [OBJECTCLASS [...]]]]");
            System.err.println("Usage: java Schema2HTML user-oc LDAPURL BASE XSLFILE OUTPUTDIR HTMLFILENAME OBJECTCLASS [OBJECTCLASS [OBJECTCLASS [...]]]");
            System.err.println("       java Schema2HTML oc LDAPURL BASE XSLFILE OUTPUTDIR HTMLFILENAME");
            System.exit(1);
        }
        String ldapUrl = args[1];
        String base = args[2];
        String xslFileName = args[3];
        String outputDir = args[4];
        File xslFileHandle = new File(xslFileName);
        if (!xslFileHandle.exists() || !xslFileHandle.canRead()) {
            System.err.println("Schema2HTML: Unable to find XSL file '" + xslFileName + "'");
            System.exit(2);
        }
        // initialize other local variables
        String xmlFileName = null, htmlFileName = null;
        File xmlFileHandle = null, htmlFileHandle = null;
        DirContext ctx = null;
        Vector attrDefs = new Vector();
        Attributes attrs = null;
        Attribute attr = null;
        IBMSchemaReader reader = null;
        boolean ok = true;
        // create JNDI environment
        Properties env = new Properties();
        // This names the LDAP provider that ships with the JDK, and the command-line URL becomes
        // the provider URL.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        // connect to the LDAP server and get ready for schema retrieval
        try {
            System.out.println("Schema2HTML: Connecting to '" + ldapUrl + "'..");
            ctx = new InitialDirContext(env);
            reader = new IBMSchemaReader(ctx, base);
            System.out.println("Schema2HTML: Retrieved schema data for '" + base + "'.");
            System.out.println("Schema2HTML: Using XSL file '" + xslFileName + "'..");
        }
        catch (NamingException ne) {
            ne.printStackTrace(System.err);
            ok = false;
        }
        if (ok) {
            // make sure the output directory ends with a file separator
            String fileSep = System.getProperty("file.separator");
            // Appending the platform separator lets the file names below be built by plain
            // concatenation.
            if (!outputDir.endsWith(fileSep)) {
                outputDir += fileSep;
            }
            // begin retrieving objectclass info and processing the info into the XML file
            if (type.equalsIgnoreCase("oc")) {
                xmlFileName = outputDir + args[5] + ".xml";
                htmlFileName = outputDir + args[5] + ".html";
                System.out.println("Schema2HTML: Writing objectclass definitions to XML file '" + xmlFileName + "'..");
                // open up the XML output
                xmlFileHandle = new File(xmlFileName);
                htmlFileHandle = new File(htmlFileName);
                // The check only catches existing files that are read-only. A file that does not
                // exist yet passes, and any failure to create it shows up later as an IOException.
                if ((xmlFileHandle.exists() && !xmlFileHandle.canWrite()) || (htmlFileHandle.exists() && !htmlFileHandle.canWrite())) {
                    System.err.println("Schema2HTML: Unable to write to XML or HTML file; skipping..");
                }
                else {
                    BufferedWriter xmlFile = null;
                    try {
                        // FileWriter creates or truncates the XML file before any schema data is
                        // fetched. A retrieval error or an empty result therefore leaves an empty
                        // XML file behind, and no HTML file is produced.
                        xmlFile = new BufferedWriter(new FileWriter(xmlFileHandle));
                    	// parse it out and write it to file
                    	SchemaData sd = null;
                        attrDefs = new Vector();
                    	sd = reader.getObjectClasses();
                        // now parse the Vector to write the definitions to the XML file
                        if (sd.getErrorCode() == 0 && (attrDefs = (Vector)sd.getSchemaData()) != null) {
                            if (attrDefs.size() > 0) {
                            	xmlFile.write("<schema title=\"All ObjectClasses\">\n");
                            	// get the enumeration of Attributes
                            	for (Enumeration e = attrDefs.elements(); e.hasMoreElements();) {
                                    // for each node, get a list of all the attributes of the node
                                    // and write them out to the XML file
                                    attrs = (BasicAttributes)e.nextElement();
                                    // Entries without a non-empty "name" attribute are skipped, so
                                    // they produce no element in the XML.
                                    if (attrs.size() > 0 && (attr = attrs.get("name")) != null && attr.size() > 0) {
                                   		// there is a name
                                    	xmlFile.write("    <objectclass name=\"" + attr.get() + "\"");
                                    	// there is a description
                                    	if ((attr = attrs.get("desc")) != null) {
                                    		xmlFile.write(" description=\"" + char2Entity((String)attr.get()) + "\"");
                                    	}
                                    	xmlFile.write(" />\n");
                                    }
								}
								// clean up and close the file
                                xmlFile.write("</schema>\n");
                                xmlFile.close();
                                // The writer is closed before the transform because the
                                // transformer reads the XML file back by name, so buffered output
                                // must reach disk first. Nulling it keeps the finally block from
                                // closing it a second time.
                                xmlFile = null;
                                // now transform the XML file into an HTML file
                                System.out.println("Schema2HTML: Transforming XML file to HTML file '" + htmlFileName + "'..");
                                TransformerFactory tFactory = TransformerFactory.newInstance();
								// A new factory and transformer are built for each output, so the
								// XSL file is read again every time.
								Transformer transformer = tFactory.newTransformer(new StreamSource(xslFileName));
								try (FileOutputStream htmlFile = new FileOutputStream(htmlFileName)) {
									transformer.transform(new StreamSource(xmlFileName),
														  new StreamResult(htmlFile));
								}
                            }
                            else {
                            	System.err.println("Schema2HTML: No objectclass definitions returned; skipping..");
                            }
                        }
                        else {
                        	System.err.println("Schema2HTML: Error retrieving objectclass definitions: " + sd.getErrorMessage() + "; skipping..");
                        }
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace(System.err);
                    }
                    catch (NamingException nex) {
                    	nex.printStackTrace(System.err);
                    }
                    catch (TransformerException tex) {
                    	tex.printStackTrace(System.err);
                    }
                    finally {
                        if (xmlFile != null) {
                            // close file
                            try {
                                System.out.println("Schema2HTML: Closing XML file..");
                                xmlFile.close();
                            }
                            catch (IOException ioe) {}
                        }
                    }
                }
            }
            else if (type.equalsIgnoreCase("user-oc")) {
                xmlFileName = outputDir + args[5] + ".xml";
                htmlFileName = outputDir + args[5] + ".html";
                System.out.println("Schema2HTML: Writing objectclass definitions to XML file '" + xmlFileName + "'..");
                // open up the XML output
                xmlFileHandle = new File(xmlFileName);
                htmlFileHandle = new File(htmlFileName);
                if ((xmlFileHandle.exists() && !xmlFileHandle.canWrite()) || (htmlFileHandle.exists() && !htmlFileHandle.canWrite())) {
                    System.err.println("Schema2HTML: Unable to write to XML or HTML file; skipping..");
                }
                else {
                    BufferedWriter xmlFile = null;
                    try {
                        xmlFile = new BufferedWriter(new FileWriter(xmlFileHandle));
                        // parse the objectclasses and write them to file
                        xmlFile.write("<schema user=\"user\" title=\"ED-specific ObjectClasses\">\n");
                        SchemaData sd = null;
                        String objectClass = null;
                        for (int i = 6; i < args.length; i++) {
                            // the user may want specify bulleting for a certain class
                            objectClass = args[i];
                            String bullet = "";
                            // A trailing "{text}" sets the bullet. The bullet is the trimmed text
                            // between the first "{" and the next "}", and the objectclass name is
                            // everything before the "{". Any text after the "}" is dropped, so
                            // "person{ * }" gives the class "person" with the bullet "*". Without
                            // a closing "}", the whole argument, brace included, is used as the
                            // class name.
                            int fcbPos = objectClass.indexOf("{");
                            if (fcbPos != -1) {
                                int scbPos = objectClass.indexOf("}", fcbPos+1);
                                if (scbPos != -1) {
                                    // user has specified bulleting
                                    bullet = objectClass.substring(fcbPos+1,scbPos).trim();
                                    objectClass = objectClass.substring(0,fcbPos);
                                }
                            }
                            sd = reader.getObjectClass(objectClass);
                            // A class that is not found, returns an error, or has no name is
                            // skipped without a message. The XML file is still written and
                            // transformed, even if it ends up with no objectclass elements.
                            if (sd.getErrorCode() == 0 && (attrs = (Attributes)sd.getSchemaData()) != null && attrs.size() > 0 && (attr = attrs.get("name")) != null && attr.size() > 0) {
                                // there were data found
                                xmlFile.write("    <objectclass ");
                                // Only a non-empty bullet adds the attribute, so "class{}" behaves
                                // like a plain class name.
                                if (!bullet.equals("")) {
                                	// the user has specified bulleting, so include it
                                	xmlFile.write("bullet=\"" + bullet + "\" ");
                                }
                                xmlFile.write("name=\"" + attr.get() + "\"");
                                // there a description?
                                if ((attr = attrs.get("desc")) != null) {
                                    xmlFile.write(" description=\"" + char2Entity((String)attr.get()) + "\"");
                                }
                                xmlFile.write(" />\n");
                            }
                        }
                        // clean up and close the file
                        xmlFile.write("</schema>\n");
                        xmlFile.close();
                        xmlFile = null;
                        // now transform the XML file into an HTML file
                        System.out.println("Schema2HTML: Transforming XML file to HTML file '" + htmlFileName + "'..");
                        TransformerFactory tFactory = TransformerFactory.newInstance();
						Transformer transformer = tFactory.newTransformer(new StreamSource(xslFileName));
						try (FileOutputStream htmlFile = new FileOutputStream(htmlFileName)) {
							transformer.transform(new StreamSource(xmlFileName),
												  new StreamResult(htmlFile));
						}
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace(System.err);
                    }
                    catch (NamingException nex) {
                    	nex.printStackTrace(System.err);
                    }
                    catch (TransformerException tex) {
                    	tex.printStackTrace(System.err);
                    }
                    finally {
                        if (xmlFile != null) {
                            // close file
                            try {
                                System.out.println("Schema2HTML: Closing XML file..");
                                xmlFile.close();
                            }
                            catch (IOException ioe) {}
                        }
                    }
                }
            }
            else {
            	// parse all the objectclasses in the schema and write out file for each one
            	String objectClass = null;
                Vector objectClassNames = new Vector();
                SchemaData sd = null;
                // In attr mode, exactly five arguments means no objectclasses were given, so every
                // objectclass in the schema is processed. Otherwise each argument from index 5
                // onward is taken as a class name.
                if (args.length == 5) {
                    // the user wants to get all the objectclass names, so get all the objectclasses
                    sd = reader.getObjectClasses();
                    if (sd.getErrorCode() == 0 && (attrDefs = (Vector)sd.getSchemaData()) != null && attrDefs.size() > 0) {
                        // now parse the Vector
                        for (Enumeration e = attrDefs.elements(); e.hasMoreElements();) {
                            // for each node, collect the objectclass name
                            attrs = (BasicAttributes)e.nextElement();
                            if (attrs.size() > 0 && (attr = attrs.get("name")) != null && attr.size() > 0) {
                            	// there is a name; add it to list of classes
                            	try {
                                    // If a name value cannot be read, only that objectclass is
                                    // left out; the rest of the list is still collected.
                                    objectClassNames.add(attr.get());
                            	}
                                catch (NamingException en) {
                                	// skip objectclass value
                                }
                            }
                        }
                    }
                }
                else {
                    // the objectclass names have been passed on the command line
                    for (int i = 5; i < args.length; i++) {
                        objectClassNames.add(args[i]);
                    }
                }
                // begin retrieving attribute definitions for specified objectclasses -- one objectclass per file
                if (objectClassNames.size() > 0) {
                    for (Enumeration o = objectClassNames.elements(); o.hasMoreElements();) {
                        objectClass = (String)o.nextElement();
	                    // Each objectclass gets its own XML and HTML pair, named after the class,
	                    // in the output directory.
	                    xmlFileName = outputDir + objectClass + ".xml";
                        htmlFileName = outputDir + objectClass + ".html";
	                    // open up the XML and HTML output
		                xmlFileHandle = new File(xmlFileName);
                        htmlFileHandle = new File(htmlFileName);
                        if ((xmlFileHandle.exists() && !xmlFileHandle.canWrite()) || (htmlFileHandle.exists() && !htmlFileHandle.canWrite())) {
                            System.err.println("Schema2HTML: Unable to write to XML or HTML file; skipping..");
                        }
                        else {
		                    BufferedWriter xmlFile = null;
                            System.out.println("Schema2HTML: Writing '" + objectClass + "' attribute definitions to XML file '" + xmlFileName + "'..");
                            try {
                                // The file is truncated before retrieval, so a class with no
                                // definitions or a failed lookup leaves an empty XML file, and no
                                // HTML file is written for it.
                                xmlFile = new BufferedWriter(new FileWriter(xmlFileHandle));
                                sd = reader.getAttributeDefinitions(objectClass);
                                // An error code other than 0, or missing data, is reported for
                                // this class only; the loop then moves on to the next one.
                                if (sd.getErrorCode() == 0 && (attrDefs = (Vector)sd.getSchemaData()) != null) {
                                    // write out information in the Vector
                                    if (attrDefs.size() > 0) {
                                        // The objectclass attribute keeps the case given, while
                                        // the title shows the class name in upper case.
                                        xmlFile.write("<schema objectclass=\"" + objectClass + "\" title=\"Attribute Definitions for " + objectClass.toUpperCase() + "\">\n");
                                        // get the enumeration of Attributes
                                        for (Enumeration e = attrDefs.elements(); e.hasMoreElements();) {
                                            // for each node, get a list of all the attributes of the node
                                            // and write them out to the XML file
                                            attrs = (BasicAttributes)e.nextElement();
                                            if (attrs.size() > 0 && (attr = attrs.get("name")) != null && attr.size() > 0) {
                                                // there is a name
                                                xmlFile.write("    <attribute name=\"" + attr.get() + "\">\n");
                                                // Every attribute of the definition except "name"
                                                // becomes a child element named after its ID,
                                                // holding only its first value, escaped. Attribute
                                                // IDs therefore end up as XML element names.
                                                for (NamingEnumeration ne = attrs.getAll(); ne.hasMore();) {
                                                    attr = (Attribute)ne.next();
                                                    // "name" is already written as the attribute
                                                    // element's name, so it is not repeated as a child
                                                    // element.
                                                    if (!attr.getID().equalsIgnoreCase("name")) {
                                                        xmlFile.write("        <" + attr.getID() + ">");
                                                        xmlFile.write(char2Entity((String)attr.get()));
                                                        xmlFile.write("</" + attr.getID() + ">\n");
                                                    }
                                                }
                                                xmlFile.write("    </attribute>\n");
                                            }
                                        }
                                        xmlFile.write("</schema>\n");
                                        xmlFile.close();
                                        xmlFile = null;
                                        System.out.println("Schema2HTML: Done writing; closing XML file..");
                                        // now transform the XML file into an HTML file
                                        System.out.println("Schema2HTML: Transforming XML file to HTML file '" + htmlFileName + "'..");
                                        TransformerFactory tFactory = TransformerFactory.newInstance();
                                        Transformer transformer = tFactory.newTransformer(new StreamSource(xslFileName));
                                        try (FileOutputStream htmlFile = new FileOutputStream(htmlFileName)) {
                                            transformer.transform(new StreamSource(xmlFileName),
                                                                  new StreamResult(htmlFile));
                                        }
                                    }
                                    else {
                                    	System.err.println("Schema2HTML: No attribute definitions associated with '" + objectClass + "'");
                                        if (!sd.getErrorMessage().equals("")) {
                                        	System.err.println("Schema2HTML: Skipping due to error: " + sd.getErrorMessage());
                                        }
                                    }
                                }
                                else {
                                	System.err.println("Schema2HTML: No attribute definitions retrieved for '" + objectClass + "'");
                                    if (!sd.getErrorMessage().equals("")) {
                                    	System.err.println("Schema2HTML: Skipping due to error: " + sd.getErrorMessage());
                                    }
                                }
                            }
                            catch (IOException ioe) {
                            	ioe.printStackTrace(System.err);
                            }
                            catch (NamingException nex) {
                            	nex.printStackTrace(System.err);
                            }
                            catch (TransformerException tex) {
                            	tex.printStackTrace(System.err);
                            }
                            finally {
                                if (xmlFile != null) {
                                   // close file
                                    try {
                                        System.out.println("Schema2HTML: Closing XML file..");
                                        xmlFile.close();
                                    } catch (IOException ioe) {
                                    }
                                }
                            }
                            // This is printed for every class, including those that were skipped
                            // or failed.
                            System.out.println("Schema2HTML: Done transforming; preparing for the next attribute..");
                        }
                    }
                }
                else {
                    System.err.println("Schema2HTML: No objectclass name was obtained; existing..");
                }
            }
        }
        // be proper in closing the connection
        if (ctx != null) {
            // The connection is closed whether or not processing succeeded, and errors while
            // closing are ignored.
            try {
                System.out.println("Schema2HTML: Disconnecting from '" + ldapUrl + "'..");
                ctx.close();
            }
            catch (NamingException nex) {
                // not much to do if there was any problem closing the connection
            }
        }
        System.out.println("Schema2HTML: Done.");
    }
    
	/**
	 * Replaces special character with the XML entity equivalents
	 */
    private static String char2Entity(String s) {
        // The ampersand must be replaced first; otherwise the "&" in the "&lt;", "&gt;" and "&quot;"
        // produced by the later replacements would be escaped again. For example, "a<b&c" becomes
        // "a&lt;b&amp;c", not "a&amp;lt;b&amp;amp;c". The double quote is escaped because the text
        // is also written inside double-quoted XML attributes.
        return Rexx.changestr("\"", Rexx.changestr(">", Rexx.changestr("<", Rexx.changestr("&", s, "&amp;"), "&lt;"), "&gt;"), "&quot;");
    }
}
