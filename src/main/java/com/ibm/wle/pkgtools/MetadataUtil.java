/*
 * Writes and reads APAR installation metadata as metadata.xml in a given directory using JAXB with
 * the com.ibm.wle.pkgtools.metadata context. write marshals an object into the config directory,
 * and read unmarshals the file in the build directory and returns an untyped result for the caller
 * to cast.
 */
package com.ibm.wle.pkgtools;

import com.ibm.wle.pkgtools.metadata.APARInstallation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class MetadataUtil {

	private static final String METADATA_FILE = "metadata.xml";

	public static void write(APARInstallation aparInstallation, String confDir)
			throws Exception {

		// The writer is opened before the try block, so a file that cannot be created fails with
		// the raw IOException, and an existing file is truncated.
		BufferedWriter metadataWriter = new BufferedWriter(new FileWriter(
				new File(confDir, METADATA_FILE)));
		try {

			JAXBContext aparInstallationCtx = JAXBContext
					.newInstance("com.ibm.wle.pkgtools.metadata");
			Marshaller m = aparInstallationCtx.createMarshaller();
			m.marshal(aparInstallation, metadataWriter);

		} catch (Exception jaxbe) {
			// Every failure becomes a plain Exception whose message holds only the cause's text,
			// which is "null" when there is no cause.
			throw new Exception("Problem exporting the metadata to the XML. "
					+ jaxbe.getCause());
		} finally {
			metadataWriter.close();
		}
	}

	public static Object read(File buildDir) throws Exception {
		File metadataFile = new File(buildDir, METADATA_FILE);
		BufferedReader metadataReader = new BufferedReader(new FileReader(
				metadataFile));
		try {
			JAXBContext aparInstallationCtx = JAXBContext
					.newInstance("com.ibm.wle.pkgtools.metadata");
			Unmarshaller unmarshaller = aparInstallationCtx.createUnmarshaller();
			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(metadataReader);
			// The result is returned as Object; callers cast it to the expected root type.
			return unmarshaller.unmarshal(xsr);
		} catch (JAXBException jaxbe) {
			// Only JAXBException is reworded here; other failures, such as creating the stream
			// reader, pass through unchanged.
			throw new Exception("Problem importing the metadata XML. "
					+ jaxbe.getCause());
		} finally {
			metadataReader.close();
		}
	}

}
