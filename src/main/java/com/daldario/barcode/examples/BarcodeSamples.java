/*
 * Builds a set of sample barcodes with the Linear, DataMatrix, PDF417 and QRCode classes and
 * writes each one to a file. Each write method creates one symbol and sets its type, data and
 * options. It then calls the matching apply...Settings method, which copies the shared static
 * example properties onto the symbol and sets the static baseName. The output path is directory +
 * baseName + fileExtension, so the settings call must run before the path is built. The strings in
 * encodedStrings are unmasked by decodeChars and decodeString during static initialization, and
 * some fields declared after the array read from it.
 */
package com.daldario.barcode.examples;

import com.daldario.barcode.DataMatrix;
import com.daldario.barcode.Linear;
import com.daldario.barcode.PDF417;
import com.daldario.barcode.QRCode;
import com.daldario.barcode.render.LinearImageRenderer;
import com.daldario.barcode.render.encoder.TIFFEncoder;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

/**
 * This is a sample program that demonstrates the uses of DaldaRio
 */
public class BarcodeSamples
{
	/**
	 * Entry Point Method for the Test Program
	 */
	public static void main(String[] args)
	throws Exception
	{
		// main runs only these three linear samples, in this order. Types 46 and 47 are not in
		// renderAll, so main is their only caller. Each sample sets baseName again before it
		// renders, so any one of them can run alone.
		writeSampleType46();
        // Type 14 is the only sample that runs both from main and from renderAll.
        writeSampleType14();
		writeSampleType47();
	}
	
	///////////////////////////////////////////////////////////
	// "Backend" Generation methods
	///////////////////////////////////////////////////////////

	/**
	 * Renders the samples one after another
	 */
	private static void renderAll()
	throws Exception
	{
		// Runs the linear samples grouped by type number, then the DataMatrix, PDF417 and QR
		// samples. Types 6, 17 and 27 to 30 have no sample method in this class, and 46 and 47 are
		// left to main.
		writeSampleType0();
		writeSampleType1();
		writeSampleType2();
		writeSampleType3();
		writeSampleType4();
		writeSampleType5();
		
		writeSampleType7();
		writeSampleType8();
		writeSampleType9();
		
		writeSampleType10();
		writeSampleType11();
		writeSampleType12();
		
		writeSampleType13();
		writeSampleType14();
		writeSampleType15();
		writeSampleType16();
		
		writeSampleType18();
		writeSampleType19();
		writeSampleType20();
		writeSampleType21();
		writeSampleType31();
		writeSampleType32();
		writeSampleType33();
		writeSampleType34();
		writeSampleType35();
		writeSampleType36();
		writeSampleType37();
		
		writeSampleType38();
		writeSampleType39();
		
		writeSampleType40();
		writeSampleType41();
		writeSampleType42();
		
		writeSampleType43();
		writeSampleType44();
		writeSampleType45();
		
		writeSampleType22();
		writeSampleType23();
		writeSampleType24();
		writeSampleType25();
		writeSampleType26();
		
		writeDataMatrixSample();
		writePdf417Sample();
		writeQrSample();
	}
	
	/**
	 * Type 0 encodes slot 31. Like every linear sample below, it sets the type and data, then
	 * applies the shared settings, then renders to the derived path.
	 */
	private static void writeSampleType0()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(0);
		
	    //Set Data
		barcode.setData(encodedStrings[31]);
		
		// applyLinearSettings reads the type back through getType to choose baseName, so setType
		// has to come before this call.
		applyLinearSettings(barcode);
		// The path is built only after applyLinearSettings has set baseName. If this line ran
		// before that call, it would use the name left by the previous sample.
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Type 1 encodes slot 30, and symbologyName maps type 1 to name slot 77.
	 */
	private static void writeSampleType1()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(1);
		
	    //Set Data
		barcode.setData(encodedStrings[30]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Type 2 has no case in symbologyName, so its file takes the default name from slot 47, the
	 * same name that type 26 gets.
	 */
	private static void writeSampleType2()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(2);
		
	    //Set Data
		barcode.setData(encodedStrings[21]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 3 encodes slot 23, the same data that the type 23 sample uses with tilde parsing turned
	 * off.
	 */
	private static void writeSampleType3()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(3);
		
	    //Set Data
		barcode.setData(encodedStrings[23]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Types 4 and 5 both encode slot 12 and differ only in the type number, which also gives them
	 * different name slots (64 and 60).
	 */
	private static void writeSampleType4()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(4);
		
	    //Set Data
		barcode.setData(encodedStrings[12]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	private static void writeSampleType5() 
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(5);
		
	    //Set Data
		barcode.setData(encodedStrings[12]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 7 encodes slot 17, the main data that types 8 and 9 reuse with a supplement added.
	 */
	private static void writeSampleType7()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(7);
		
	    //Set Data
		barcode.setData(encodedStrings[17]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 8 pairs main slot 17 with supplement slot 16. Slots 16 and 13 are paired in turn with
	 * the main data of types 7, 10, 40 and 43 to form the supplemented types.
	 */
	private static void writeSampleType8()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(8);
		
	    //Set Main Data
		barcode.setData(encodedStrings[17]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[16]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 9 keeps type 8's main data but takes slot 13 as its supplement, so the two samples
	 * differ only in the supplement and the type number.
	 */
	private static void writeSampleType9()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(9);
		
	    //Set Main Data
		barcode.setData(encodedStrings[17]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[13]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 10 encodes slot 22, the base that types 11 and 12 extend with supplements 16 and 13.
	 */
	private static void writeSampleType10()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(10);
		
	    //Set Data
		barcode.setData(encodedStrings[22]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 11 is type 10's data plus supplement slot 16.
	 */
	private static void writeSampleType11()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(11);
		
	    //Set Main Data
		barcode.setData(encodedStrings[22]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[16]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 12 is type 10's data plus supplement slot 13.
	 */
	private static void writeSampleType12()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(12);
		
	    //Set Main Data
		barcode.setData(encodedStrings[22]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[13]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 13 encodes slot 29, the main data that types 46 and 14 reuse with supplements from
	 * slots 2 and 25.
	 */
	private static void writeSampleType13()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(13);
		
	    //Set Data
		barcode.setData(encodedStrings[29]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 46 pairs slot 29 with supplement slot 2 and maps to name slot 43.
	 */
	private static void writeSampleType46()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(46);
		
	    //Set Main Data
		barcode.setData(encodedStrings[29]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[2]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 14 pairs slot 29 with supplement slot 25. main calls it second, between 46 and 47.
	 */
	private static void writeSampleType14()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(14);
		
	    //Set Main Data
		barcode.setData(encodedStrings[29]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[25]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 15 encodes slot 26, which no other sample uses as data.
	 */
	private static void writeSampleType15() 
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(15);
		
	    //Set Data
		barcode.setData(encodedStrings[26]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 16 pairs main slot 3 with supplement slot 2. Type 47 uses the same main data with
	 * supplement slot 25 instead.
	 */
	private static void writeSampleType16()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(16);
		
	    //Set Main Data
		barcode.setData(encodedStrings[3]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[2]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 47 maps to name slot 73 and, like type 46, is run only by main.
	 */
	private static void writeSampleType47()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(47);
		
	    //Set Main Data
		barcode.setData(encodedStrings[3]);
		
	    //Set Supplemental Data
		barcode.setSData(encodedStrings[25]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 18 encodes slot 27.
	 */
	private static void writeSampleType18() 
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(18);
		
	    //Set Data
		barcode.setData(encodedStrings[27]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 19 uses slot 2 as its main data, the same string that the type 46 and 16 samples use as
	 * a supplement.
	 */
	private static void writeSampleType19() 
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(19);
		
	    //Set Data
		barcode.setData(encodedStrings[2]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 20 encodes slot 4, the same main data as types 40, 41 and 42.
	 */
	private static void writeSampleType20()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(20);
		
	    //Set Data
		barcode.setData(encodedStrings[4]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 21 encodes slot 0, the same data as the type 37 sample.
	 */
	private static void writeSampleType21() 
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(21);
		
	    //Set Data
		barcode.setData(encodedStrings[0]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Types 31 to 35 all encode slot 1, so their files differ only in the symbology type and the
	 * name slot.
	 */
	private static void writeSampleType31() 
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(31);
		
	    //Set Data
		barcode.setData(encodedStrings[1]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	private static void writeSampleType32()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(32);
		
	    //Set Data
		barcode.setData(encodedStrings[1]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	private static void writeSampleType33()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(33);
		
	    //Set Data
		barcode.setData(encodedStrings[1]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	private static void writeSampleType34()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(34);
		
	    //Set Data
		barcode.setData(encodedStrings[1]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	private static void writeSampleType35()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(35);
		
	    //Set Data
		barcode.setData(encodedStrings[1]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Type 36 encodes slot 5.
	 */
	private static void writeSampleType36()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(36);
		
	    //Set Data
		barcode.setData(encodedStrings[5]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 37 shares slot 0 with type 21.
	 */
	private static void writeSampleType37()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(37);
		
	    //Set Data
		barcode.setData(encodedStrings[0]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 38 uses slot 25 as its main data, a string that types 14 and 47 use as a supplement.
	 */
	private static void writeSampleType38()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(38);
		
	    //Set Data
		barcode.setData(encodedStrings[25]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Type 39 encodes slot 20.
	 */
	private static void writeSampleType39()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(39);
		
	    //Set Data
		barcode.setData(encodedStrings[20]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 40 encodes slot 4 with no supplement, the base for types 41 and 42.
	 */
	private static void writeSampleType40()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(40);
		
	    //Set Data
		barcode.setData(encodedStrings[4]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 41 adds supplement slot 16 to type 40's data.
	 */
	private static void writeSampleType41()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(41);
		
	    //Set Data
		barcode.setData(encodedStrings[4]);
		
		//Set Supplemental Data
		barcode.setSData(encodedStrings[16]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 42 adds supplement slot 13 to type 40's data.
	 */
	private static void writeSampleType42()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(42);
		
	    //Set Data
		barcode.setData(encodedStrings[4]);
		
		//Set Supplemental Data
		barcode.setSData(encodedStrings[13]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Type 43 encodes slot 14, the same main data used by types 44, 45 and 25.
	 */
	private static void writeSampleType43()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(43);
		
	    //Set Data
		barcode.setData(encodedStrings[14]);
		
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Type 44 adds supplement slot 16 to slot 14.
	 */
	private static void writeSampleType44()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(44);
		
	    //Set Main Data
		barcode.setData(encodedStrings[14]);
		
		//Set Supp Data
		barcode.setSData(encodedStrings[16]);
	
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Type 45 adds supplement slot 13 to slot 14.
	 */
	private static void writeSampleType45()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(45);
		
	    //Set Main Data
		barcode.setData(encodedStrings[14]);
		
		//Set Supp Data
		barcode.setSData(encodedStrings[13]);
	
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	/**
	 * Sample without Tilde Interpretation
	 */
	private static void writeSampleType22()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(22);
		
		//Turn off parsing of ~ (tilde) characters
		barcode.setProcessTilde(false);
		
	    //Set Data
		barcode.setData(encodedStrings[24]);
		
		// applyLinearSettings sets no tilde flag, so the choice made above is the only one this
		// sample makes before rendering.
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Sample without Tilde Interpretation
	 */
	private static void writeSampleType23()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(23);
		
		//Turn off parsing of ~ (tilde) characters
		barcode.setProcessTilde(false);
		
	    //Set Data
		barcode.setData(encodedStrings[23]);
		
		// Type 23 encodes slot 23 with tilde parsing off, the same data the type 3 sample encodes
		// without setting the flag.
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}

	
	/**
	 * Sample with Tilde Interpretation
	 */
	private static void writeSampleType24()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(24);
		
		//Turn on parsing of ~ (tilde) characters
		barcode.setProcessTilde(true);
		
	    //Set Data
		barcode.setData(encodedStrings[19]);
		
		// Type 24 is the only linear sample that sets tilde parsing on. All other samples except
		// 22 and 23 never call setProcessTilde.
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	private static void writeSampleType25()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(25);
		
	    //Set Main Data
		barcode.setData(encodedStrings[14]);
		
		// Type 25 encodes slot 14, the data type 43 also uses, and maps to name slot 55.
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	private static void writeSampleType26()
	throws Exception
	{
		//Initialize
		Linear barcode = new Linear();
		
		//Type
		barcode.setType(26);
		
	    //Set Data
		barcode.setData(encodedStrings[18]);
		
		// Type 26 has no case in symbologyName and falls to default slot 47, the same name that
		// type 2 gets.
		applyLinearSettings(barcode);
		barcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * Datamatrix Example
	 */
	private static void writeDataMatrixSample()
	throws Exception
	{
		// The DataMatrix sample uses data mode 0, tilde parsing off and slot 15 as data. The
		// symbol count, index and file ID are set next to a structured-append flag of false.
		DataMatrix dmatrix = new DataMatrix();
		
		dmatrix.setDataMode(0);
		dmatrix.setProcessTilde(false);
		dmatrix.setData(encodedStrings[15]);
		dmatrix.setFormatMode(1);
		dmatrix.setStructuredAppend(false);
		dmatrix.setSymbolCount(10);
		dmatrix.setSymbolIndex(0);
		dmatrix.setFileID(102);
		
		// DataMatrix is not asked for a type, so applyDataMatrixSettings names the file with the
		// fixed key 102.
		applyDataMatrixSettings(dmatrix);
		dmatrix.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * PDF417 Example
	 */
	private static void writePdf417Sample()
	throws Exception
	{
		// The PDF417 sample uses data mode 2, 3 rows by 10 columns and error level 0. The macro
		// segment 9 of 10 and file index 102 are set while the macro flag is false.
		PDF417 pdf417 = new PDF417();
		
		pdf417.setDataMode(2);
		pdf417.setData("");
		pdf417.setRowCount(3);
		pdf417.setColumnCount(10);
		pdf417.setEcl(0);
		pdf417.setTruncated(false);
		pdf417.setMacro(false);
		pdf417.setMacroSegmentCount(10);
		pdf417.setMacroSegmentIndex(9);
		pdf417.setMacroFileIndex(102);
		
		// applyPdf417Settings names the file with key 101 and derives the bar ratio from the
		// shared x and y sizes.
		applyPdf417Settings(pdf417);
		pdf417.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * QR Code Example
	 */
	private static void writeQrSample()
	throws Exception
	{
		// The QR sample uses data mode 4 with tilde parsing on, version 1, level ECL_L, FNC1 mode
		// 0 and application indicator 100. The structured-append fields are set while append is
		// off.
		QRCode qrcode = new QRCode();
		
		qrcode.setDataMode(4);
		qrcode.setProcessTilde(true);
		qrcode.setData(encodedStrings[32]);
		qrcode.setVersion(1);
		qrcode.setEcl(QRCode.ECL_L);
		qrcode.setFnc1Mode(0);
		qrcode.setApplicationIndicator(100);
		qrcode.setStructuredAppend(false);
		qrcode.setSymbolCount(10);
		qrcode.setSymbolIndex(0);
		
		// applyQrSettings names the file with the fixed key 103.
		applyQrSettings(qrcode);
		qrcode.renderBarcode(directory + baseName + fileExtension);
	}
	
	/**
	 * This sample illustrates how to use the Linear's renderBarcode method
	 * with a Graphics2D object.
	 */
	private static void writeLinearImageSample()
	throws Exception
	{
		// Draws a linear barcode onto an in-memory RGB image that this method owns, then saves
		// that whole image as TIFF instead of letting Linear write the file.
		Linear linear = new Linear();
		linear.setAddCheckSum(true);
		linear.setData(encodedStrings[28]);
		// setType comes after setData here, but it still comes before applyLinearSettings, which
		// reads the type back to form the name.
		linear.setType(1);
		
		/*
		 * Use common settings on all example files
		 */
		applyLinearSettings(linear);
		
		/*
		 * Prepare the File
		 */
		File outputFile = new File(directory + baseName + fileExtension);
		// Any existing file is removed first. The boolean result of delete is ignored, so a
		// missing file is not treated as an error.
		outputFile.delete();
		FileOutputStream fileStream = new FileOutputStream(outputFile);
		
		/*
		 * Create a graphic object that will be read on this size
		 */
		BufferedImage img = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		// The graphics context draws into img, so everything painted below ends up in the encoded
		// file.
		Graphics2D g = img.createGraphics();

		g.setColor(Color.LIGHT_GRAY);
		// The 600 by 800 canvas is filled with light gray, so the area outside the barcode box has
		// a known background.
		g.fillRect(0, 0, 600, 800);
		
		// The barcode box starts at x 100 and is 400 wide, leaving 100 on each side of the
		// 600-wide canvas. Vertically it spans 140 to 340 of the 800-pixel height.
		linear.renderBarcode(g, new Rectangle(100, 140, 400, 200));
		
		/*
		 * Encode the image into the file stream
		 */
		TIFFEncoder te = new TIFFEncoder(img, fileStream);
		// The encoder writes img, gray fill included, to the open stream, which is closed only
		// after encoding returns.
		te.encode();
		
		fileStream.close();
	}
	
	/**
	 * This sample illustrates how to use the Linear's renderBarcode method
	 * with an output stream.
	 */
	private static void writeLinearFileSample()
	throws Exception
	{
		// Lets Linear write its output straight into a stream that this method opens and closes,
		// with no image object in between.
		Linear linear = new Linear();
		linear.setData(encodedStrings[33]);
		linear.setType(0);
		// applyLinearSettings later calls setAddCheckSum again with the shared addCheckSum field,
		// so that field decides the final value, not this line.
		linear.setAddCheckSum(true);
		
		/*
		 * Use common settings on all example files
		 */
		applyLinearSettings(linear);
		
		/*
		 * Prepare the File
		 */
		File outputFile = new File(directory + baseName + fileExtension);
		// The old file is deleted before the stream opens, as in writeLinearImageSample.
		outputFile.delete();
		FileOutputStream fileStream = new FileOutputStream(outputFile);
		
		/*
		 * Render straight into the file stream
		 */
		linear.renderBarcode(fileStream);
		
		// The stream is closed only after renderBarcode returns, so the file is complete once this
		// line runs.
		fileStream.close();
	}
	
	/**
	 * Exports the barcode image into a file, encoded according
	 * to the file's extension.
	 */
	private static void writeImageFile()
	{
		// Renders through LinearImageRenderer to a BufferedImage, then picks an encoder from the
		// file name's ending, checked against slots 10 and 11.
		LinearImageRenderer barcode = new LinearImageRenderer();
		
		barcode.setType(1);
		barcode.setData(encodedStrings[7]);		//Barcode Data
		
		/*
		 * Use common settings on all example files
		 */
		applyImageSettings(barcode);
		
		try
		{
			// renderImage runs inside the outer try, so a failure while drawing is reported by the
			// outer handler.
			BufferedImage img = barcode.renderImage(); //Gets the image object
			String fname = directory + baseName + fileExtension;
			
			// Only names ending in one of the two extension slots are written. Any other ending
			// leaves the method with no output.
			if (fname.toLowerCase().endsWith(encodedStrings[10]) || fname.toLowerCase().endsWith(encodedStrings[11]))
			{
				// If the system property named by slot 9 starts with the text in slot 8, the
				// method returns before any file is opened. indexOf equal to 0 means a prefix
				// match, and a missing property would make getProperty return null.
				if (System.getProperty(encodedStrings[9]).indexOf(encodedStrings[8]) == 0) return;
				
				FileOutputStream os = null;
				
				try
				{
					File f = new File(fname);
					// An existing file is deleted before a new stream is opened on the same name.
					if (f.exists()) f.delete();
					os = new FileOutputStream(f);
					
					// The JPEG branch runs when the name ends with slot 11, which is also the
					// default fileExtension.
					if (fname.toLowerCase().endsWith(encodedStrings[11]))
					{
						JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
						JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(img);
						// A quality of 1 is the top of the encoder's 0 to 1 range, and true forces
						// baseline-compatible quantization tables.
						param.setQuality(1, true);
						encoder.setJPEGEncodeParam(param);
						encoder.encode(img, param);
						// When SampleSettings.jdk13jpeg is 0, the JPEG output is final and the
						// method returns. Any other value falls through to the TIFF check, which
						// writes only if the name also ends with slot 10.
						if (SampleSettings.jdk13jpeg == 0)
						{
							os.close();
							return;
						}
					}
					if (fname.toLowerCase().endsWith(encodedStrings[10]))
					{
						// The TIFF branch encodes the same rendered image into the same stream.
						TIFFEncoder te = new TIFFEncoder(img, os);
						te.encode();
					}

					// The stream is closed here only when no exception was thrown above.
					os.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
		catch (Exception ex)
		{
			// Failures from rendering or from building the name print the slot 6 text. Errors
			// inside the file-writing block go to the inner catch instead and print nothing.
			System.out.println(encodedStrings[6]);
		}
	}
	
	
	/**
	 * Applies the common barcode settings used by all sample functions
	 */
	private static void applyLinearSettings(Linear barcode)
	{
		// Copies the shared unit, bar sizes and margins onto the symbol. With the defaults, x is 1
		// and y is 80 in unit 0, with 10 on every margin.
		barcode.setUOM(unitOfMeasure);
		barcode.setX(xDimension);
		barcode.setY(yDimension);
		
		barcode.setBarcodeWidth(barcodeWidth);
		barcode.setBarcodeHeight(barcodeHeight);
		barcode.setLeftMargin(leftMargin);
		barcode.setRightMargin(rightMargin);
		barcode.setTopMargin(topMargin);
		barcode.setBottomMargin(bottomMargin);
		
		// Resolution is 72 by default and is passed as it is to every symbol type.
		barcode.setResolution(resolution);
		
		barcode.setShowText(showText);
		barcode.setTextFont(textFont);
		
		barcode.setBearerBar(bearerBar);
		barcode.setRotate(rotate);
		
		// This replaces any checksum choice the caller made before calling this method.
		barcode.setAddCheckSum(addCheckSum);
		
		//Setup for autofilename by type
		baseName = symbologyName(barcode.getType());
	}
	
	/**
	 * Repeats the applyLinearSettings sequence for LinearImageRenderer, which is a separate type
	 * here. When a shared property changes, both methods need the same edit.
	 */
	private static void applyImageSettings(LinearImageRenderer barcode)
	{
		barcode.setUOM(unitOfMeasure);
		barcode.setX(xDimension);
		barcode.setY(yDimension);
		
		barcode.setBarcodeWidth(barcodeWidth);
		barcode.setBarcodeHeight(barcodeHeight);
		barcode.setLeftMargin(leftMargin);
		barcode.setRightMargin(rightMargin);
		barcode.setTopMargin(topMargin);
		barcode.setBottomMargin(bottomMargin);
		
		barcode.setResolution(resolution);
		
		barcode.setShowText(showText);
		barcode.setTextFont(textFont);
		
		barcode.setBearerBar(bearerBar);
		barcode.setRotate(rotate);
		
		barcode.setAddCheckSum(addCheckSum);
		
		//Setup for autofilename by type
		baseName = symbologyName(barcode.getType());
	}
	
	private static void applyDataMatrixSettings(DataMatrix dmatrix)
	{
		// DataMatrix takes xDimension as its module size and gets no yDimension, text or checksum
		// settings.
		dmatrix.setUOM(unitOfMeasure);
		dmatrix.setModuleSize(xDimension);
		
		dmatrix.setLeftMargin(leftMargin);
		dmatrix.setRightMargin(rightMargin);
		dmatrix.setTopMargin(topMargin);
		dmatrix.setBottomMargin(bottomMargin);
		
		dmatrix.setResolution(resolution);
		dmatrix.setRotate(rotate);
		
		// Width and height go through as given. With the defaults both are 0, and how the symbol
		// treats that is left to its class.
		dmatrix.setBarcodeWidth(barcodeWidth);
		dmatrix.setBarcodeHeight(barcodeHeight);
		
		//Setup for autofilename by type
		baseName = symbologyName(102);
	}
	
	private static void applyPdf417Settings(PDF417 pdf417)
	{
		pdf417.setUOM(unitOfMeasure);
		pdf417.setX(xDimension);
		// The bar ratio is the integer part of y divided by x. The defaults give 80 / 1 = 80,
		// while y 50 with x 3 would give 16, because 16.67 is truncated.
		pdf417.setBarRatio((int)(yDimension / xDimension));
		
		pdf417.setLeftMargin(leftMargin);
		pdf417.setRightMargin(rightMargin);
		pdf417.setTopMargin(topMargin);
		pdf417.setBottomMargin(bottomMargin);
		
		pdf417.setResolution(resolution);
		pdf417.setRotate(rotate);
		
		pdf417.setBarcodeWidth(barcodeWidth);
		pdf417.setBarcodeHeight(barcodeHeight);
		
		//Setup for autofilename by type
		baseName = symbologyName(101);
	}
	
	private static void applyQrSettings(QRCode qrcode)
	{
		qrcode.setUOM(unitOfMeasure);
		// QR, like DataMatrix, uses xDimension as its module size and takes no bar ratio.
		qrcode.setModuleSize(xDimension);
		
		qrcode.setLeftMargin(leftMargin);
		qrcode.setRightMargin(rightMargin);
		qrcode.setTopMargin(topMargin);
		qrcode.setBottomMargin(bottomMargin);
		
		qrcode.setResolution(resolution);
		qrcode.setRotate(rotate);
		
		qrcode.setBarcodeWidth(barcodeWidth);
		qrcode.setBarcodeHeight(barcodeHeight);
		
		
		//Setup for autofilename by type
		baseName = symbologyName(103);
	}
	/**
	 * Returns name of symbology type based on the type number (used to autofilename the samples)
	 */
	private static String symbologyName(int type)
	{
		// Maps the type numbers used by the samples to name slots. 101, 102 and 103 are the fixed
		// keys passed by the PDF417, DataMatrix and QR settings methods.
		switch (type)
		{
			case 0:
				return encodedStrings[38];
			case 1:
				return encodedStrings[77];
			case 3:
				return encodedStrings[42];
			case 4:
				return encodedStrings[64];
			case 5:
				return encodedStrings[60];
			case 7:
				return encodedStrings[39];
			case 8:
				return encodedStrings[68];
			case 9:
				return encodedStrings[37];
			case 10:
				return encodedStrings[62];
			case 11:
				return encodedStrings[72];
			case 12:
				return encodedStrings[57];
			case 13:
				return encodedStrings[75];
			case 14:
				return encodedStrings[67];
			case 15:
				return encodedStrings[63];
			case 16:
				return encodedStrings[44];
			case 18:
				return encodedStrings[35];
			case 19:
				return encodedStrings[46];
			case 20:
				return encodedStrings[48];
			case 21:
				return encodedStrings[56];
			case 22:
				return encodedStrings[34];
			case 23:
				return encodedStrings[76];
			case 24:
				return encodedStrings[51];
			case 25:
				return encodedStrings[55];
			case 31:
				return encodedStrings[65];
			case 32:
				return encodedStrings[45];
			case 33:
				return encodedStrings[61];
			case 34:
				return encodedStrings[70];
			case 35:
				return encodedStrings[66];
			case 36:
				return encodedStrings[36];
			case 37:
				return encodedStrings[74];
			case 38:
				return encodedStrings[59];
			case 39:
				return encodedStrings[58];
			case 40:
				return encodedStrings[49];
			case 41:
				return encodedStrings[40];
			case 42:
				return encodedStrings[53];
			case 43:
				return encodedStrings[41];
			case 44:
				return encodedStrings[54];
			case 45:
				return encodedStrings[52];
			case 46:
				return encodedStrings[43];
			case 47:
				return encodedStrings[73];
				
			case 101:
				return encodedStrings[50];
			case 102:
				return encodedStrings[69];
			case 103:
				return encodedStrings[71];
				
			// Any type without a case, such as 2 or 26, gets the name in slot 47.
			default:
				return encodedStrings[47];
		}
	}
    
	/******************************************************
	 * Encoded Strings
	 */
	private static final String[] encodedStrings = { //0
		decodeString(decodeChars("")),
		//1
		decodeString(decodeChars("")),
		//2
		decodeString(decodeChars("")),
		//3
		decodeString(decodeChars("")),
		//4
		decodeString(decodeChars("")),
		//5
		decodeString(decodeChars("")),
		//6
		decodeString(decodeChars("")),
		//7
		decodeString(decodeChars("")),
		//8
		decodeString(decodeChars("")),
		//9
		decodeString(decodeChars("")),
		//10
		decodeString(decodeChars("")),
		//11
		decodeString(decodeChars("")),
		//12
		decodeString(decodeChars("")),
		//13
		decodeString(decodeChars("")),
		//14
		decodeString(decodeChars("")),
		//15
		decodeString(decodeChars("")),
		//16
		decodeString(decodeChars("")),
		//17
		decodeString(decodeChars("")),
		//18
		decodeString(decodeChars("")),
		//19
		decodeString(decodeChars("")),
		//20
		decodeString(decodeChars("")),
		//21
		decodeString(decodeChars("")),
		//22
		decodeString(decodeChars("")),
		//23
		decodeString(decodeChars("")),
		//24
		decodeString(decodeChars("")),
		//25
		decodeString(decodeChars("")),
		//26
		decodeString(decodeChars("")),
		//27
		decodeString(decodeChars("")),
		//28
		decodeString(decodeChars("")),
		//29
		decodeString(decodeChars("")),
		//30
		decodeString(decodeChars("")),
		//31
		decodeString(decodeChars("")),
		//32
		decodeString(decodeChars("")),
		//33
		decodeString(decodeChars("")),
		//34
		decodeString(decodeChars("")),
		//35
		decodeString(decodeChars("")),
		//36
		decodeString(decodeChars("")),
		//37
		decodeString(decodeChars("")),
		//38
		decodeString(decodeChars("")),
		//39
		decodeString(decodeChars("")),
		//40
		decodeString(decodeChars("")),
		//41
		decodeString(decodeChars("")),
		//42
		decodeString(decodeChars("")),
		//43
		decodeString(decodeChars("")),
		//44
		decodeString(decodeChars("")),
		//45
		decodeString(decodeChars("")),
		//46
		decodeString(decodeChars("")),
		//47
		decodeString(decodeChars("")),
		//48
		decodeString(decodeChars("")),
		//49
		decodeString(decodeChars("")),
		//50
		decodeString(decodeChars("")),
		//51
		decodeString(decodeChars("")),
		//52
		decodeString(decodeChars("")),
		//53
		decodeString(decodeChars("")),
		//54
		decodeString(decodeChars("")),
		//55
		decodeString(decodeChars("")),
		//56
		decodeString(decodeChars("")),
		//57
		decodeString(decodeChars("")),
		//58
		decodeString(decodeChars("")),
		//59
		decodeString(decodeChars("")),
		//60
		decodeString(decodeChars("")),
		//61
		decodeString(decodeChars("")),
		//62
		decodeString(decodeChars("")),
		//63
		decodeString(decodeChars("")),
		//64
		decodeString(decodeChars("")),
		//65
		decodeString(decodeChars("")),
		//66
		decodeString(decodeChars("")),
		//67
		decodeString(decodeChars("")),
		//68
		decodeString(decodeChars("")),
		//69
		decodeString(decodeChars("")),
		//70
		decodeString(decodeChars("")),
		//71
		decodeString(decodeChars("")),
		//72
		decodeString(decodeChars("")),
		//73
		decodeString(decodeChars("")),
		//74
		decodeString(decodeChars("")),
		//75
		decodeString(decodeChars("")),
		//76
		decodeString(decodeChars("")),
		//77
		decodeString(decodeChars("")),
		//78
		decodeString(decodeChars(""))
    };
	
	/**
	 * Base working directory
	 */
	private static String directory = decodeString(decodeChars(""));
	
	/**
	 * Base filename that will be used (set by type in the settings methods)
	 */
	private static String baseName = "";
	
	/**
	 * Extension of the file that will be saved
	 */
	private static String fileExtension = encodedStrings[11];

	/**
	 * Example Properties
	 */
	private static int unitOfMeasure = 0;
	/**
	 * These defaults feed every apply...Settings method. Changing one here changes every sample
	 * file.
	 */
	private static float xDimension = 1f;
	private static float yDimension = 80f;
	/**
	 * A width and height of 0 are passed to every symbol unchanged.
	 */
	private static float barcodeWidth = 0f;
	private static float barcodeHeight = 0f;
	private static float leftMargin = 10f;
	private static float rightMargin = 10f;
	private static float topMargin = 10f;
	private static float bottomMargin = 10f;
	/**
	 * Resolution 72 is applied to the linear, image, DataMatrix, PDF417 and QR settings alike.
	 */
	private static int resolution = 72;
	private static boolean showText = true;
	/**
	 * The font name is read from slot 78, so encodedStrings must stay above this field, because
	 * static initializers run in textual order. fileExtension reads slot 11 for the same reason.
	 */
	private static Font textFont = new Font(encodedStrings[78], Font.PLAIN, 10);
	/**
	 * A bearer bar value of -1 and a rotation of 0 are handed to the linear symbols as they are.
	 */
	private static int bearerBar = -1;
	private static int rotate = 0;
	private static boolean addCheckSum = true;
	
	/******************************************************
	 * Encoded String Processors
	 */
	private static char[] decodeChars(String encoded) {
		// Only a one-character input is changed here: its only char is XORed with 41. Inputs of
		// two or more characters come back unchanged, leaving the per-index masking to
		// decodeString.
		int key = 41;
		
		// The array from toCharArray is the one that is changed and returned, so the caller
		// receives it and not a copy.
		char[] chars = encoded.toCharArray();
		char[] current;
		int length;
		do {
			current = chars;
			length = current.length;
			// Two or more characters leave on the first pass of the loop, with no character
			// changed.
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		// single-character strings get an extra mask on their only char
		current[0] ^= key;
		// Returns the same array, now with its first char masked.
		return chars;
	}
	
	/**
	 * XORs each character in place with a key chosen by its index modulo 5: 127, 8, 21, 26 and 41
	 * for remainders 0 to 4. For example, index 7 has remainder 2 and uses 21.
	 */
	private static String decodeString(char[] encoded) {
		char[] source = encoded;
		char[] chars;
		int check;
		int index;

		
		index = 0;
		chars = source;
		
		// For two or more characters the loop starts with a bounds test. For a single character it
		// masks index 0 first, then tests index 1 and stops, so that character gets 127 on top of
		// the 41 from decodeChars.
		if (source.length > 1) {
			check = 1;
		} else {
			check = 0;
		}
		// The check flag alternates between a bounds test and one masking step, so each character
		// is masked exactly once before index passes the end.
		while (true) {
			if (check != 0) {
				if (chars.length <= index) break;
				check = 0;
			} else {
			    // The nested conditionals pick the key from index % 5. Remainder 0 takes 127, the
			    // default at the outermost level.
			    chars[index]^=((index%5)!=0) ? ((index%5)!=1 ? ((index%5)!=2 ? ((index%5)!=3 ? 41 : 26) : 21) : 8) : 127;
		
				index++;
				check = 1;
			}
		}
		
		// The result is interned, so equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}
