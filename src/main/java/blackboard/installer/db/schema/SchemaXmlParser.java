/*
 * Builds a SchemaDefinition of table and sequence definitions from XML schema files and plain-text
 * sequence lists. The directory-based parse goes through each given directory in order. It skips
 * any directory without a schema.xml, hands that file to parseTableDefinitions, then reads an
 * optional "sequences" file beside it, and sets both collected lists on one SchemaDefinition at
 * the end. parseTableDefinitions builds a DOM document and, for each table element, gathers
 * columns (each with an optional sequence and check-value constraint), primary key, unique
 * constraints, foreign keys and indexes. toDatabaseTypes turns the availability attribute of
 * unique and foreign-key constraints into DbSchema.DatabaseType values.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.installer.file.FileEntry;
import blackboard.installer.file.PhysicalFileEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SchemaXmlParser {
    /**
     * Only used to log which sequences file is being read; it is dereferenced there without a null
     * check, so it must be non-null whenever a directory holds a sequences file.
     */
    private DbSchemaLogger _dbSchemaLogger = null;
    
    public SchemaXmlParser(DbSchemaLogger dbSchemaLogger) {
        this._dbSchemaLogger = dbSchemaLogger;
    }

    /**
     * Tables and sequences keep directory order and, within a directory, file order. Nothing is
     * de-duplicated: a table or sequence defined in two directories appears twice. An empty list
     * yields a SchemaDefinition with two empty lists.
     */
    public SchemaDefinition parse(List<File> schemaDirs) throws ParserConfigurationException, SAXException, IOException
    {
        SchemaDefinition schemaDefinition = new SchemaDefinition();

        List<TableDefinition> tableDefinitions = new ArrayList<TableDefinition>();
        List<SequenceDefinition> sequenceDefinitions = new ArrayList<SequenceDefinition>();
        
        for (File schemaDir : schemaDirs) {
            //Load schema.xml
            File schemaFile = new File(schemaDir, "schema.xml");
                    
            // Skipping here also skips the sequences file, so a directory that has only a
            // sequences file contributes nothing.
            if (!schemaFile.exists())
            {
                continue;
            }
                    
            // Wrapping the file as a FileEntry lets both parse overloads share
            // parseTableDefinitions.
            PhysicalFileEntry pfe = new PhysicalFileEntry(schemaFile);
            
            tableDefinitions.addAll(parseTableDefinitions(pfe));
            
            //Sequences file in the same directory: one sequence per line, optionally followed by its cache size
            File sequenceFile = new File(schemaDir, "sequences");

            if (sequenceFile.exists())
            {
                _dbSchemaLogger.logDebug("Reading sequences from: " + sequenceFile.toString());
                try (BufferedReader br = new BufferedReader(new FileReader(sequenceFile)))
                {
                    // Starting from an empty string makes the loop body run at least once; the
                    // null returned at end of file fails the check below and then ends the loop.
                    String line = "";
                    while (line != null)
                    {
                        line = br.readLine();
    
                        // Blank and whitespace-only lines are skipped, so they never produce an
                        // empty sequence name.
                        if (line != null && !line.trim().equals(""))
                        {
                            // Names are lowercased and fields split on any run of whitespace; for
                            // example "  MY_SEQ   50 " becomes ["my_seq", "50"], giving name
                            // my_seq and cache "50". Fields after the second are ignored, and the
                            // cache stays an unchecked string.
                            String[] fields = line.toLowerCase().trim().split("\\s+");
    
                            String sequenceName = fields[0];
                            String sequenceCache = null;
                            if (fields.length >= 2)
                            {
                                sequenceCache = fields[1];
                            }
    
                            sequenceDefinitions.add(new SequenceDefinition(sequenceName, sequenceCache));
                        }
                    }
                }
            }
        }
        
        // The lists are set only after every directory has been read, so the result reflects all
        // of them together.
        schemaDefinition.setTableDefinitions(tableDefinitions);
        schemaDefinition.setSequenceDefinitions(sequenceDefinitions);
        
        return schemaDefinition;
    }
    
    /**
     * Commas and spaces are both delimiters and runs of them collapse, so "A, B" and "A,B" each
     * give two tokens and an empty string gives a zero-length array. Each token must match an enum
     * constant name exactly, case included; otherwise valueOf throws IllegalArgumentException and
     * the whole parse fails. Callers pass it only attributes they have checked are present, so str
     * is never null there.
     */
    public static final DbSchema.DatabaseType[] toDatabaseTypes( String str )
    {
        StringTokenizer tokens = new StringTokenizer( str, ", " );
        // The array is sized by countTokens before any token is consumed, so n never runs past its
        // end.
        DbSchema.DatabaseType[] types = new DbSchema.DatabaseType[ tokens.countTokens() ];
        int n = 0;
        while( tokens.hasMoreTokens() )
        {
            types[n++] = DbSchema.DatabaseType.valueOf( tokens.nextToken() );
        }
        return types;
    }
    
    /**
     * getElementsByTagName searches all descendants, not just direct children, so every nested
     * table, column or columnref element is picked up wherever it sits below its parent.
     */
    protected List<TableDefinition> parseTableDefinitions(FileEntry schemaFileEntry) throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

        // Validation and namespace handling are off; setFeature throws
        // ParserConfigurationException if the underlying parser does not support one of the named
        // features.
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setNamespaceAware(false);
        //Do not resolve external entities or DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

        Document doc = docBuilder.parse(schemaFileEntry.getInputStream());

        Element rootElement = doc.getDocumentElement();

        List<TableDefinition> tableDefinitionList = new ArrayList<TableDefinition>();

        NodeList tableDefs = rootElement.getElementsByTagName("table");

        for (int i=0; i<tableDefs.getLength();i++)
        {
            Node tableDefNode = tableDefs.item(i);

            if (tableDefNode instanceof Element)
            {
                Element tableDef = (Element)tableDefNode;

                // Per DOM, getAttribute returns an empty string, not null, when an attribute is
                // missing, so an unnamed table still gets a TableDefinition.
                String tableName = tableDef.getAttribute("name");

                TableDefinition tableDefinition = new TableDefinition(tableName);

                NodeList colDefs = tableDef.getElementsByTagName("column");

                List<ColumnDefinition> columnDefinitionList = new ArrayList<ColumnDefinition>();

                for (int j=0; j<colDefs.getLength();j++)
                {
                    Node colDefNode = colDefs.item(j);

                    if (colDefNode instanceof Element)
                    {
                        Element colDef = (Element)colDefNode;

                        String colName = colDef.getAttribute("name");
                        String dataType = colDef.getAttribute("data-type");
                        String defaultValue = null;
                        // The hasAttribute check keeps an absent default (null) distinct from an
                        // explicitly empty one ("").
                        if (colDef.hasAttribute("default"))
                        {
                            defaultValue = colDef.getAttribute("default");
                        }
                        
                        // Columns are nullable unless the attribute is "false" in any case;
                        // missing or other values such as "no" leave them nullable.
                        boolean isNullable = !"false".equalsIgnoreCase(colDef.getAttribute("nullable"));

                        // Identity is the reverse default: only "true" in any case sets it.
                        boolean isIdentity = "true".equalsIgnoreCase(colDef.getAttribute("identity"));

                        SequenceDefinition seqDef = null;

                        // Whether a column gets a sequence, and its name, is decided by
                        // SequenceDefinition from the element, table name and identity flag; a
                        // null result leaves seqDef null.
                        String sequence = SequenceDefinition.getSequenceNameFor(colDef, tableName, isIdentity);

                        if (null != sequence)
                        {
                            String sequenceCache = null;
                            // sequence-cache is read only when a sequence was found; on other
                            // columns it is ignored.
                            if (colDef.hasAttribute("sequence-cache"))
                            {
                                sequenceCache = colDef.getAttribute("sequence-cache");
                            }

                            seqDef = new SequenceDefinition(sequence, sequenceCache);
                        }

                        //Create the column definition
                        ColumnDefinition colDefinition = new ColumnDefinition(tableName, colName ,dataType, null, isNullable, defaultValue, isIdentity, seqDef);
                        //Lookup and add constraints if any
                        Element valueConstElement = (Element) colDef.getElementsByTagName("value-constraint").item(0);
                        // Only the first value-constraint below the column is used; any further
                        // ones are ignored.
                        if(valueConstElement != null){
                        	String valueConstName = valueConstElement.getAttribute("name");
                        	NodeList acceptedValuesNodeList = valueConstElement.getElementsByTagName("accepted-value");
                        	List<String> acceptedValues = new ArrayList<String>();
                        	for (int k=0; k<acceptedValuesNodeList.getLength();k++)
                            {
                        		Element acceptedValueElement = (Element)acceptedValuesNodeList.item(k);
                        		 String acceptedValue = acceptedValueElement.getAttribute("value");
                        		 if(acceptedValue != null){
                        			 acceptedValues.add(acceptedValue);
                        		 }
                            }
                        	
                        	// The last argument is true when the constraint's name attribute is
                        	// missing or empty. The primary key, unique, foreign-key and index
                        	// constructors below get the same flag.
                        	CheckValueConstraint cvConst = new CheckValueConstraint(valueConstName, tableName, colName, (valueConstName == null || "".equals(valueConstName)));
                        	cvConst.setAcceptedValues(acceptedValues);
                        	colDefinition.setCheckValueConstraint(cvConst);
                        }
                        
                        columnDefinitionList.add(colDefinition);
                    }
                }

                tableDefinition.setColumnDefinitions(columnDefinitionList);

                // item(0) returns null when no primary-key element exists, which fails the
                // instanceof test, so the table is left without a primary key set. Only the first
                // primary-key element counts.
                Node pkDef = tableDef.getElementsByTagName("primary-key").item(0);

                if (pkDef instanceof Element)
                {
                    Element pkDefElement = (Element)pkDef;

                    String constName = pkDefElement.getAttribute("name");

                    NodeList columnRefs = pkDefElement.getElementsByTagName("columnref");

                    List<String> columns = new ArrayList<String>();

                    // Column names keep document order, which fixes the column order of a
                    // composite key.
                    for (int k=0; k<columnRefs.getLength();k++)
                    {
                        Node columnRefNode = columnRefs.item(k);

                        if (columnRefNode instanceof Element)
                        {
                            Element columnRefElement = (Element)columnRefNode;

                            String colName = columnRefElement.getAttribute("name");

                            if (colName != null)
                            {
                                columns.add(colName);
                            }
                        }
                    }

                    PrimaryKeyConstraint pkConst = new PrimaryKeyConstraint(constName, tableName, columns, (constName == null || "".equals(constName)));

                    tableDefinition.setPrimaryKeyConstraint(pkConst);

                }

                // Unique constraints are collected into a list that is set on the table even when
                // empty.
                NodeList uqConstDefs = tableDef.getElementsByTagName("unique-constraint");

                List<UniqueConstraint> uqConsts = new ArrayList<UniqueConstraint>();

                for (int j=0; j<uqConstDefs.getLength();j++)
                {
                    Node uqConstDef = uqConstDefs.item(j);

                    if (uqConstDef instanceof Element)
                    {
                        Element uqConstDefElement = (Element)uqConstDef;

                        String constName = uqConstDefElement.getAttribute("name");

                        NodeList columnRefs = uqConstDefElement.getElementsByTagName("columnref");

                        List<String> columns = new ArrayList<String>();

                        for (int k=0; k<columnRefs.getLength();k++)
                        {
                            Node columnRefNode = columnRefs.item(k);

                            if (columnRefNode instanceof Element)
                            {
                                Element columnRefElement = (Element)columnRefNode;

                                String colName = columnRefElement.getAttribute("name");

                                if (colName != null)
                                {
                                    columns.add(colName);
                                }
                            }
                        }

                        UniqueConstraint uqConst = new UniqueConstraint(constName, tableName, columns, (constName == null || "".equals(constName)));

                        //Check for availability (which database types it is used on)
                        if(uqConstDefElement.hasAttribute("availability"))
                        {
                            //takes a list of comma delimited DbSchema.DatabaseType values
                            String availability = uqConstDefElement.getAttribute("availability");
                            // Without an availability attribute, the constraint's availability is
                            // left as the UniqueConstraint constructor set it.
                            uqConst.setAvailability(toDatabaseTypes(availability));
                        }

                        uqConsts.add(uqConst);
                    }
                }

                tableDefinition.setUniqueConstraints(uqConsts);

                // Each foreign key reads two separate column lists: columnref elements and
                // fk-columnref elements. Both keep document order, and nothing checks that they
                // have equal length.
                NodeList fkConstDefs = tableDef.getElementsByTagName("foreign-key");

                List<ForeignKeyConstraint> fkConsts = new ArrayList<ForeignKeyConstraint>();

                for (int j=0; j<fkConstDefs.getLength();j++)
                {
                    Node fkConstDef = fkConstDefs.item(j);

                    if (fkConstDef instanceof Element)
                    {
                        Element fkConstDefElement = (Element)fkConstDef;

                        String constName = fkConstDefElement.getAttribute("name");

                        String refTableName = fkConstDefElement.getAttribute("reference-table");

                        NodeList columnRefs = fkConstDefElement.getElementsByTagName("columnref");

                        NodeList fkColumnRefs = fkConstDefElement.getElementsByTagName("fk-columnref");
                        
                        // A missing or empty on-delete attribute keeps NONE.
                        ForeignKeyConstraint.OnDelete cascadeDeletes = ForeignKeyConstraint.OnDelete.NONE;
                        String ondel = fkConstDefElement.getAttribute("on-delete");
                        if (ondel != null && ondel.length() > 0) {
                        	// The value is uppercased before lookup, so on-delete="abc" is looked
                        	// up as ABC. A value naming no OnDelete constant throws
                        	// IllegalArgumentException and aborts the whole file.
                        	cascadeDeletes = Enum.valueOf(ForeignKeyConstraint.OnDelete.class, ondel.toUpperCase());
                        }
                        List<String> columns = new ArrayList<String>();

                        for (int k=0; k<columnRefs.getLength();k++)
                        {
                            Node columnRefNode = columnRefs.item(k);

                            if (columnRefNode instanceof Element)
                            {
                                Element columnRefElement = (Element)columnRefNode;

                                String colName = columnRefElement.getAttribute("name");

                                if (colName != null)
                                {
                                    columns.add(colName);
                                }
                            }
                        }

                        List<String> fkColumns = new ArrayList<String>();

                        for (int k=0; k<fkColumnRefs.getLength();k++)
                        {
                            Node columnRefNode = fkColumnRefs.item(k);

                            if (columnRefNode instanceof Element)
                            {
                                Element columnRefElement = (Element)columnRefNode;

                                String colName = columnRefElement.getAttribute("name");

                                if (colName != null)
                                {
                                    fkColumns.add(colName);
                                }
                            }
                        }

                        ForeignKeyConstraint fkConst = new ForeignKeyConstraint(constName, tableName, columns, fkColumns, (constName == null || "".equals(constName)), cascadeDeletes);
                        // A missing reference-table attribute sets an empty referenced table name
                        // rather than null.
                        fkConst.setReferencedTableName(refTableName);

                        //Check for availability (which database types it is used on)
                        if(fkConstDefElement.hasAttribute("availability"))
                        {
                            //takes a list of comma delimited DbSchema.DatabaseType values
                            String availability = fkConstDefElement.getAttribute("availability");
                            // Same availability handling as for unique constraints: left untouched
                            // unless the attribute is present.
                            fkConst.setAvailability(toDatabaseTypes(availability));
                        }

                        fkConsts.add(fkConst);
                    }
                }

                tableDefinition.setForeignKeyConstraints(fkConsts);

                //Index Definitions
                NodeList indexDefs = tableDef.getElementsByTagName("index");
                List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();

                for (int j = 0; j < indexDefs.getLength(); j++) {
                    Node indexDefNode = indexDefs.item(j);
                    if(indexDefNode instanceof Element){
                        Element indexDefElement = (Element)indexDefNode;
                        String indexName = indexDefElement.getAttribute("name");
                        // As with identity, unique and case-insensitive are true only for "true"
                        // in any case.
                        boolean isUnique = "true".equalsIgnoreCase(indexDefElement.getAttribute("unique"));
                        boolean caseInsensitive = "true".equalsIgnoreCase(indexDefElement.getAttribute("case-insensitive"));

                        NodeList columnRefs = indexDefElement.getElementsByTagName("columnref");
                        List<String> columns = new ArrayList<String>();

                        for (int k=0; k<columnRefs.getLength();k++)
                        {
                            Node columnRefNode = columnRefs.item(k);

                            if (columnRefNode instanceof Element)
                            {
                                Element columnRefElement = (Element)columnRefNode;

                                String colName = columnRefElement.getAttribute("name");

                                if (colName != null)
                                {
                                    columns.add(colName);
                                }
                            }
                        }

                        // Index column order follows the columnref elements in document order.
                        IndexDefinition indexDef = new IndexDefinition(indexName, tableName, columns, isUnique, (indexName == null || "".equals(indexName)), caseInsensitive);
                        indexes.add(indexDef);
                    }
                }
                tableDefinition.setIndexDefinitions(indexes);

                // The table is added only after its columns, keys, constraints and indexes are all
                // set.
                tableDefinitionList.add(tableDefinition);
            }
        }

        return tableDefinitionList;
    }

    /**
     * Sequence definitions are left as the SchemaDefinition constructor leaves them; sequences
     * tied to columns still arrive through each ColumnDefinition.
     */
    public SchemaDefinition parse(FileEntry schemaFileEntry) throws ParserConfigurationException, SAXException, IOException
    {
        // Only table definitions are parsed here; sequences are not read for a single entry.
        
        SchemaDefinition schemaDefinition = new SchemaDefinition();

        // Table definitions come from the same shared logic as the directory-based parse, so both
        // overloads build tables identically.
        List<TableDefinition> tableDefinitions = parseTableDefinitions(schemaFileEntry);

        schemaDefinition.setTableDefinitions(tableDefinitions);
        
        return schemaDefinition;

    }
}
