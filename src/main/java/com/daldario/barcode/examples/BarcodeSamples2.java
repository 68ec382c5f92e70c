/*
 * Builds barcode objects from the com.daldario.barcode library, copies a shared set of static
 * layout settings onto them and renders each one to a file named prefix + type name + suffix. The
 * configure methods copy the static settings onto a barcode and, as their last step, write the
 * shared encodingName field, so a linear render method must set the type before configuring and
 * build the file name only after configuring. Texts come from a strings table filled during class
 * initialisation by two XOR steps, decodeChars and then decodeString. Two methods work with images
 * instead: one draws onto a BufferedImage, the other takes one from a LinearRenderer, and each
 * encodes it with ImageEncoder or the com.sun JPEG codec.
 */
package com.daldario.barcode.examples;

import com.daldario.barcode.DataMatrix;
import com.daldario.barcode.Linear;
import com.daldario.barcode.PDF417;
import com.daldario.barcode.QRCode;
import com.daldario.barcode.impl.LinearRenderer;
import com.daldario.barcode.impl.image.ImageEncoder;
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
 * Sample program that renders barcodes of the supported types to files.<br>
 * The output file name is built from a prefix, the name of the barcode type
 * and a suffix.
 */

public class BarcodeSamples2{

    /**
     * Table of texts filled once when the class loads; every entry passes through decodeChars and
     * then decodeString. It is declared before the other static fields because static initialisers
     * run in textual order, and fileSuffix and textFont index into it; moving it below them would
     * make those reads hit a null array.
     */
    private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    /**
     * Parts of the output file name: prefix, type name (set by the configure
     * methods) and suffix.
     */
    private static String outputPrefix = decodeString(decodeChars(""));

    /**
     * Type part of the file name. It starts empty and every configure method overwrites it, so it
     * holds the name for whichever barcode was configured last.
     */
    private static String encodingName = "";

    /**
     * renderImageFile tests the lowercased file name against strings[24] and strings[21] to choose
     * its encoder, so changing this suffix changes which branch that method takes.
     */
    private static String fileSuffix = strings[24];

    /**
     * Shared settings applied by the configure methods.
     */
    private final static int unitOfMeasure = 2;

    /**
     * Module width passed to setX on the linear path and to setModuleSize on the DataMatrix and QR
     * paths; together with yPosition it also gives the PDF417 bar ratio, 6.0f / 0.1f truncated to
     * 60.
     */
    private static float moduleSize = 0.1f;
    /**
     * Passed to setY by the two linear configure methods; renderLinearType3 replaces it with 50.0f
     * after configuring.
     */
    private static float yPosition = 6.0f;
    /**
     * Stays 0.0f and is passed on only by configureGenerator and the 2D configure methods;
     * configureLinear leaves the Linear object's own width and height alone.
     */
    private static float barcodeWidth = 0.0f;
    private static float barcodeHeight = 0.0f;
    /**
     * Margins of 0.0f go to every configure method; renderLinearType3 replaces only the left one,
     * with 300 in unit 0.
     */
    private static float leftMargin = 0.0f;
    private static float rightMargin = 0.0f;
    private static float topMargin = 0.0f;
    private static float bottomMargin = 0.0f;
    /**
     * Resolution handed to every configure method; renderDataMatrix sets 96 directly instead.
     */
    private static int resolution = 72;
    /**
     * Text flag for the linear configure methods; renderLinearType0 sets true itself because it
     * skips configuring.
     */
    private static boolean showText = true;
    /**
     * Built from a table entry, so it depends on strings being initialised first; 12 is the point
     * size.
     */
    private static Font textFont = new Font(strings[77], Font.PLAIN, 12);
    private static int bearerBar = -1;
    /**
     * Passed to setRotate by every configure method.
     */
    private static int rotation = 0;
    /**
     * Copied onto the barcode by the linear configure methods, so it replaces any setAddCheckSum
     * call made before configuring, as in renderChecksumImage and renderChecksumFile.
     */
    private static boolean addCheckSum = true;

    public static void main(String[] args) throws Exception {
        // Runs only the type 22 sample; renderAll or any other render method can be called here
        // instead.
        renderLinearType22();
    }

    /**
     * Renders all barcodes once with a fixed configuration.
     */
    private static void renderAll() throws Exception {

        //Linear barcodes
        renderLinearType0();

        renderLinearType1();

        renderLinearType2();

        renderLinearType3();

        renderLinearType4();

        renderLinearType5();

        renderLinearType7();

        renderLinearType8();

        renderLinearType9();

        renderLinearType10();

        renderLinearType11();

        renderLinearType12();

        renderLinearType13();

        renderLinearType14();

        renderLinearType15();

        renderLinearType16();

        renderLinearType18();

        renderLinearType19();

        renderLinearType20();

        renderLinearType21();

        renderLinearType31();

        renderLinearType32();

        renderLinearType33();

        renderLinearType34();

        renderLinearType35();

        renderLinearType36();

        renderLinearType37();

        renderLinearType38();

        renderLinearType39();

        renderLinearType40();

        renderLinearType41();

        renderLinearType42();

        renderLinearType43();

        renderLinearType44();

        renderLinearType45();

        renderLinearType22();

        renderLinearType23();

        renderLinearType24();

        renderLinearType25();

        renderLinearType26();

        //2D barcodes
        renderDataMatrix();

        renderPdf417();

        renderQrCode();
    }

    /**
     * Renders a barcode to a stream.
     */
    private static void renderLinearType0() throws Exception {
        // Uses a fixed name from the table instead of the prefix, type and suffix scheme, and
        // skips configureLinear, so neither the shared settings nor encodingName are involved.
        File outputFile = new File(strings[32]);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        Linear linear = new Linear();
        // Height 200 and width 300 reach the library in its default unit, since no setUOM call is
        // made here.
        linear.setBarcodeHeight(200);
        linear.setBarcodeWidth(300);
        linear.setData(strings[33]);
        linear.setType(0);
        linear.setShowText(true);
        // Stream overload of renderBarcode: the output goes to the open FileOutputStream instead
        // of a file the library names itself.
        linear.renderBarcode(outputStream);
    }

    private static void renderLinearType1() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(1);
        barcode.setData(strings[27]);
        // Pattern shared by the plain linear samples: set the type, set the data, then
        // configureLinear, whose last step stores the type name that the file name below picks up.
        configureLinear(barcode);
        // Built after configureLinear so encodingName already holds this type's name; with the two
        // calls swapped, the name of the previously configured barcode would be used.
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType2() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(2);
        // Type 2 has no case in typeName, so its file name uses the default entry strings[51].
        barcode.setData(strings[5]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType3() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(3);
        barcode.setData(strings[0]);
        configureLinear(barcode);
        // These overrides must follow configureLinear, which would otherwise reset the unit, left
        // margin and Y to the shared values. Width and height are not touched by configureLinear,
        // so their order does not matter.
        barcode.setUOM(0);
        barcode.setLeftMargin(300);
        barcode.setY(50.0f);
        barcode.setBarcodeHeight(1500);
        // 1500 and the left margin of 300 are read in the unit chosen by setUOM(0) above.
        barcode.setBarcodeWidth(1500);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType4() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(4);
        barcode.setData(strings[14]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType5() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(5);
        // Same data entry as type 4, so the two outputs differ only in type and file name.
        barcode.setData(strings[14]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType7() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(7);
        barcode.setData(strings[28]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType8() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(8);
        barcode.setData(strings[28]);
        // Extra value passed through setSData; types 8, 11, 41 and 44 use strings[1], and types 9,
        // 12, 42 and 45 use strings[16].
        barcode.setSData(strings[1]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType9() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(9);
        barcode.setData(strings[28]);
        barcode.setSData(strings[16]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType10() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(10);
        barcode.setData(strings[26]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType11() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(11);
        barcode.setData(strings[26]);
        barcode.setSData(strings[1]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType12() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(12);
        barcode.setData(strings[26]);
        barcode.setSData(strings[16]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType13() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(13);
        barcode.setData(strings[7]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType14() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(14);
        barcode.setData(strings[7]);
        // Type 14 pairs the type 13 data with strings[6] through setSData.
        barcode.setSData(strings[6]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType15() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(15);
        barcode.setData(strings[30]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType16() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(16);
        barcode.setData(strings[76]);
        // strings[10], given here through setSData, is also the main data of type 19.
        barcode.setSData(strings[10]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType18() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(18);
        barcode.setData(strings[12]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType19() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(19);
        barcode.setData(strings[10]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType20() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(20);
        barcode.setData(strings[2]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType21() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(21);
        barcode.setData(strings[11]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType31() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(31);
        // Types 31 to 35 all share the data entry strings[18].
        barcode.setData(strings[18]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType32() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(32);
        barcode.setData(strings[18]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType33() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(33);
        barcode.setData(strings[18]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType34() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(34);
        barcode.setData(strings[18]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType35() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(35);
        barcode.setData(strings[18]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType36() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(36);
        barcode.setData(strings[31]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType37() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(37);
        barcode.setData(strings[11]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType38() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(38);
        barcode.setData(strings[6]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType39() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(39);
        barcode.setData(strings[17]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType40() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(40);
        barcode.setData(strings[2]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType41() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(41);
        barcode.setData(strings[2]);
        barcode.setSData(strings[1]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType42() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(42);
        barcode.setData(strings[2]);
        barcode.setSData(strings[16]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType43() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(43);
        barcode.setData(strings[15]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType44() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(44);
        barcode.setData(strings[15]);
        barcode.setSData(strings[1]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType45() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(45);
        barcode.setData(strings[15]);
        barcode.setSData(strings[16]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    /**
     * Renders type 22 with tilde processing switched off.
     */
    private static void renderLinearType22() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(22);
        // Tilde processing is set before setData, and configureLinear does not touch it, so the
        // setting survives the configure step.
        barcode.setProcessTilde(false);
        barcode.setData(strings[9]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    /**
     * Renders type 23 with tilde processing switched off.
     */
    private static void renderLinearType23() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(23);
        barcode.setProcessTilde(false);
        barcode.setData(strings[0]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    /**
     * Renders type 24 with tilde processing switched on.
     */
    private static void renderLinearType24() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(24);
        // Type 24 is the only sample that calls setProcessTilde(true); types 22 and 23 pass false.
        barcode.setProcessTilde(true);
        barcode.setData(strings[3]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType25() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(25);
        barcode.setData(strings[15]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    private static void renderLinearType26() throws Exception {
        Linear barcode = new Linear();
        barcode.setType(26);
        // Type 26 has no case in typeName and, like type 2, gets strings[51] as its name part.
        barcode.setData(strings[19]);
        configureLinear(barcode);
        barcode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    /**
     * Demonstrates rendering data matrix.
     */
    private static void renderDataMatrix() throws Exception {
        DataMatrix dataMatrix = new DataMatrix();
        // Module size 2.0f is read in unit 0, which is set two lines below.
        dataMatrix.setModuleSize(2.0f);
        dataMatrix.setData(strings[4]);
        dataMatrix.setUOM(0);
        dataMatrix.setResolution(96);
        // Margins and sizes of 0 are set directly here in unit 0, independent of the static
        // fields.
        dataMatrix.setLeftMargin(0);
        dataMatrix.setTopMargin(0);
        dataMatrix.setBarcodeHeight(0);
        dataMatrix.setBarcodeWidth(0);
        dataMatrix.setDataMode(1);
        dataMatrix.setFormatMode(28);
        dataMatrix.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    /**
     * Demonstrates rendering PDF417.
     */
    private static void renderPdf417() throws Exception {
        PDF417 pdf417 = new PDF417();
        pdf417.setDataMode(2);
        pdf417.setData("");
        // Grid sizes are fixed here at 3 rows and 10 columns instead of being derived from the
        // data.
        pdf417.setRowCount(3);
        pdf417.setColumnCount(10);
        pdf417.setEcl(0);
        pdf417.setTruncated(false);
        pdf417.setMacro(false);
        pdf417.setMacroSegmentCount(10);
        pdf417.setMacroSegmentIndex(9);
        pdf417.setMacroFileIndex(102);
        pdf417.setLeftMargin(0);
        pdf417.setRightMargin(0);
        pdf417.setTopMargin(0);
        pdf417.setBottomMargin(0);
        pdf417.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    /**
     * Demonstrates rendering QR Code.
     */
    private static void renderQrCode() throws Exception {
        QRCode qrCode = new QRCode();
        qrCode.setDataMode(0);
        qrCode.setData(strings[29]);
        qrCode.setVersion(1);
        qrCode.setEcl(QRCode.ECL_L);
        qrCode.setFnc1Mode(0);
        qrCode.setApplicationIndicator(100);
        qrCode.setStructuredAppend(false);
        qrCode.setSymbolCount(10);
        qrCode.setSymbolIndex(0);
        // No setUOM call is made on this object, so module size 10.0f is read in the library's
        // default unit.
        qrCode.setModuleSize(10.0f);
        qrCode.renderBarcode(outputPrefix + encodingName + fileSuffix);
    }

    /**
     * Demonstrates drawing a barcode onto an image and writing that image
     * to a file.
     */
    private static void renderChecksumImage() throws Exception {
        Linear barcode = new Linear();
        // configureLinear below writes the addCheckSum field over this value; both are true now,
        // so changing the field also changes this sample.
        barcode.setAddCheckSum(true);
        barcode.setData(strings[8]);
        // Set before configureLinear so the file name uses type 1's name, strings[67].
        barcode.setType(1);
        configureLinear(barcode);

        File outputFile = new File(outputPrefix + encodingName + fileSuffix);
        // File.delete returns false instead of throwing when nothing exists, so no exists check is
        // needed here.
        outputFile.delete();
        FileOutputStream outputStream = new FileOutputStream(outputFile);

        //prepare a graphics context
        BufferedImage outputImage = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = outputImage.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        // Paints the whole 600 by 800 image light gray; a new TYPE_INT_RGB image starts black, so
        // areas outside the barcode would otherwise stay black.
        g.fillRect(0, 0, 600, 800);

        //draw the barcode onto the image
        barcode.renderBarcode(g, new Rectangle(100, 140, 400, 200));

        // The barcode was drawn into the rectangle from (100,140) to (500,340), leaving 100 pixels
        // on each side and 460 below inside the image; the encoder now writes the whole image to
        // the stream.
        ImageEncoder imageEncoder = new ImageEncoder(outputImage, outputStream);
        imageEncoder.write();

        //close the streams and release any system resources
        outputStream.close();
    }

    /**
     * Demonstrates using the library in stream mode to generate a file.
     */
    private static void renderChecksumFile() throws Exception {
        Linear barcode = new Linear();
        barcode.setData(strings[13]);
        barcode.setType(0);
        barcode.setAddCheckSum(true);

        // Runs after setType(0), so encodingName becomes type 0's name, strings[72], and after
        // setAddCheckSum, which it replaces with the field value.
        configureLinear(barcode);

        File outputFile = new File(outputPrefix + encodingName + fileSuffix);
        outputFile.delete();
        FileOutputStream outputStream = new FileOutputStream(outputFile);

        // Stream form: the library writes into the open stream, which is closed below.
        barcode.renderBarcode(outputStream);

        //close the streams and release any system resources
        outputStream.close();
    }

    /**
     * Demonstrates using the library to generate an image and saving it
     * as JPEG or with the image encoder, depending on the file name.
     */
    private static void renderImageFile() {
        // LinearRenderer hands back a BufferedImage from createImage instead of writing a file, so
        // encoding and file handling happen in this method.
        LinearRenderer barcode = new LinearRenderer();

        barcode.setType(1);
        barcode.setData(strings[22]);

        // Sets encodingName to type 1's name, strings[67], before the file name is built below.
        configureGenerator(barcode);
        try {
            // An exception here, in the suffix test or in the property test lands in the outer
            // catch; exceptions while writing the file are caught by the inner block instead.
            BufferedImage outputImage = barcode.createImage();

            String fileName = outputPrefix + encodingName + fileSuffix;

            // Only names ending with strings[21] or strings[24] after lowercasing go on; any other
            // suffix leaves without creating a file.
            if (!fileName.toLowerCase().endsWith(strings[21]) && !fileName.toLowerCase().endsWith(strings[24])) {
                return;
            }

            // Returns without writing when the system property named by strings[25] starts with
            // strings[20]. If that property is unset, getProperty returns null, indexOf throws,
            // and the outer catch prints strings[23].
            if (System.getProperty(strings[25]).indexOf(strings[20]) == 0) {
                return;
            }

            try {
                //replace an existing file
                File outputFile = new File(fileName);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream outputStream = new FileOutputStream(outputFile);

                //save image as JPEG
                if (fileName.toLowerCase().endsWith(strings[24])) {
                    // JPEG branch, taken when the lowercased name ends with strings[24]; it is
                    // tested before the image-encoder branch.
                    JPEGImageEncoder jpegEncoder = JPEGCodec.createJPEGEncoder(outputStream);
                    JPEGEncodeParam param = jpegEncoder.getDefaultJPEGEncodeParam(outputImage);
                    //quality 1.0 = 100%
                    param.setQuality(1.0f, true);
                    // The true flag given to setQuality asks for baseline-compatible quantization
                    // tables; the parameters are then attached to the encoder and passed to encode
                    // as well.
                    jpegEncoder.setJPEGEncodeParam(param);
                    jpegEncoder.encode(outputImage, param);
                    // SampleState.mode is read from another class; when it is 0 the JPEG path
                    // closes the stream and returns, otherwise control goes on to the suffix check
                    // below and the stream is closed there.
                    if (SampleState.mode == 0) {
                        //close the streams and release any system resources
                        outputStream.close();

                        return;
                    }
                }

                // Reached for names ending with strings[21], and for JPEG names when
                // SampleState.mode is not 0.
                if (fileName.toLowerCase().endsWith(strings[21])) {
                    ImageEncoder imageEncoder = new ImageEncoder(outputImage, outputStream);
                    imageEncoder.write();
                }
                //close the streams and release any system resources
                outputStream.close();

            } catch (Exception e) {
            }
        } catch (Exception ce) {
            // Reports failures from createImage, the suffix checks or the property test.
            System.out.println(strings[23]);
        }
    }

    /**
     * Applies the shared settings and picks the type name for the output file.
     */
    private static void configureLinear(Linear barcode) {
        // Sets only layout, text and check-sum options; type, data, width and height stay as the
        // caller set them, so render methods may set those before or after this call.
        barcode.setUOM(unitOfMeasure);
        barcode.setX(moduleSize);
        barcode.setY(yPosition);
        barcode.setLeftMargin(leftMargin);
        barcode.setRightMargin(rightMargin);
        barcode.setTopMargin(topMargin);
        barcode.setBottomMargin(bottomMargin);
        barcode.setResolution(resolution);
        barcode.setShowText(showText);
        barcode.setTextFont(textFont);
        barcode.setBearerBar(bearerBar);
        barcode.setRotate(rotation);
        barcode.setAddCheckSum(addCheckSum);
        // Reads the type already set on the barcode, so setType must come before this call; for
        // type 22, as run from main, it stores strings[37].
        encodingName = typeName(barcode.getType());
    }

    /**
     * Applies the shared settings to the image renderer and picks the type
     * name for the output file.
     */
    private static void configureGenerator(LinearRenderer barcode) {
        // Unlike configureLinear, it also passes barcodeWidth and barcodeHeight, both 0.0f by
        // default.
        barcode.setUOM(unitOfMeasure);
        barcode.setX(moduleSize);
        barcode.setY(yPosition);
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
        barcode.setRotate(rotation);
        barcode.setAddCheckSum(addCheckSum);
        // Reads the renderer's type, so setType must come first; renderImageFile sets type 1
        // before calling this.
        encodingName = typeName(barcode.getType());
    }

    /**
     * Sets data matrix generator properties.
     */
    private static void configureDataMatrix(DataMatrix barcode) {
        barcode.setUOM(unitOfMeasure);
        // Uses setModuleSize with moduleSize where the linear path uses setX; DataMatrix gets no
        // Y, text, bearer bar or check-sum settings.
        barcode.setModuleSize(moduleSize);
        barcode.setLeftMargin(leftMargin);
        barcode.setRightMargin(rightMargin);
        barcode.setTopMargin(topMargin);
        barcode.setBottomMargin(bottomMargin);
        barcode.setResolution(resolution);
        barcode.setRotate(rotation);
        barcode.setBarcodeWidth(barcodeWidth);
        barcode.setBarcodeHeight(barcodeHeight);
        // Fixed code 102 instead of a type read from the barcode; typeName maps it to strings[43].
        encodingName = typeName(102);
    }

    /**
     * Sets pdf 417 code generator properties.
     */
    private static void configurePdf417(PDF417 barcode) {
        barcode.setUOM(unitOfMeasure);
        barcode.setX(moduleSize);
        // Bar ratio is Y expressed in module widths: 6.0f / 0.1f gives 60.0f in float arithmetic,
        // and the int cast truncates toward zero, so 60 is passed. A moduleSize of 0 would make
        // the quotient infinite, and the cast would then give Integer.MAX_VALUE.
        barcode.setBarRatio((int) (yPosition / moduleSize));
        barcode.setLeftMargin(leftMargin);
        barcode.setRightMargin(rightMargin);
        barcode.setTopMargin(topMargin);
        barcode.setBottomMargin(bottomMargin);
        barcode.setResolution(resolution);
        barcode.setRotate(rotation);
        barcode.setBarcodeWidth(barcodeWidth);
        barcode.setBarcodeHeight(barcodeHeight);
        // Fixed code 101, which typeName maps to strings[42].
        encodingName = typeName(101);
    }

    /**
     * Sets qr code generator properties.
     */
    private static void configureQrCode(QRCode barcode) {
        barcode.setUOM(unitOfMeasure);
        barcode.setModuleSize(moduleSize);
        barcode.setLeftMargin(leftMargin);
        barcode.setRightMargin(rightMargin);
        barcode.setTopMargin(topMargin);
        barcode.setBottomMargin(bottomMargin);
        barcode.setResolution(resolution);
        barcode.setRotate(rotation);
        barcode.setBarcodeWidth(barcodeWidth);
        barcode.setBarcodeHeight(barcodeHeight);
        // Fixed code 103, which typeName maps to strings[61].
        encodingName = typeName(103);
    }

    /**
     * Returns a barcode type name.
     *
     * @param type barcode type
     */
    private static String typeName(int type) {
        // Maps a numeric type to the type part of a file name; 101, 102 and 103 are the fixed
        // codes passed by the PDF417, DataMatrix and QR configure methods.
        switch (type) {
            case 0:
                return strings[72];
            case 1:
                return strings[67];
            case 3:
                return strings[38];
            case 4:
                return strings[45];
            case 5:
                return strings[66];
            case 7:
                return strings[75];
            case 8:
                return strings[56];
            case 9:
                return strings[60];
            case 10:
                return strings[40];
            case 11:
                return strings[52];
            case 12:
                return strings[65];
            case 13:
                return strings[55];
            case 14:
                return strings[47];
            case 15:
                return strings[46];
            case 16:
                return strings[54];
            case 18:
                return strings[74];
            case 19:
                return strings[35];
            case 20:
                return strings[49];
            case 21:
                return strings[44];
            case 22:
                return strings[37];
            case 23:
                return strings[63];
            case 24:
                return strings[57];
            case 25:
                return strings[48];
            case 31:
                return strings[53];
            case 32:
                return strings[39];
            case 33:
                return strings[68];
            case 34:
                return strings[41];
            case 35:
                return strings[70];
            case 36:
                return strings[50];
            case 37:
                return strings[71];
            case 38:
                return strings[62];
            case 39:
                return strings[59];
            case 40:
                return strings[64];
            case 41:
                return strings[58];
            case 42:
                return strings[34];
            case 43:
                return strings[36];
            case 44:
                return strings[73];
            case 45:
                return strings[69];
            case 101:
                return strings[42];
            case 102:
                return strings[43];
            case 103:
                return strings[61];
        }
        // Any number without a case falls through to this entry, among them 2 and 26, used by
        // renderLinearType2 and renderLinearType26, so those two samples get the same name part.
        return strings[51];
    }

    //******* strings decoding methods *******

    /**
     * First decoding step: strings shorter than two characters get their
     * first character flipped.
     */
    private static char[] decodeChars(String in) {
        // Works on the array from toCharArray, so the String passed in is not changed.
        char[] chars = in.toCharArray();
        // Single-character input gets an extra XOR with 113 on its first character; since
        // decodeString then XORs index 0 with 11, that character ends up XORed with 113 ^ 11 = 122
        // overall. Longer input passes through unchanged.
        if (chars.length < 2) {
            chars[0] ^= 113;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is XORed with a five byte key.
     */
    private static String decodeString(char[] chars) {
        int i = 0;
        do {
            // Key picked by position modulo 5: index 0 takes 11, 1 takes 1, 2 takes 57, 3 takes 12
            // and 4 takes 113, then the cycle repeats, so index 7 uses 57. XOR is its own inverse,
            // so applying the same key again restores the input.
            chars[i] ^= (i % 5) == 0 ? 11 : (i % 5) == 1 ? 1 : (i % 5) == 2 ? 57 : (i % 5) == 3 ? 12 : 113;
            i++;
        } while (i < chars.length);
        // intern returns the pooled instance, so equal table entries share one String object.
        return new String(chars).intern();
    }
}
