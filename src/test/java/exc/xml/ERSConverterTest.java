/*
 * Converts a one-entry registry XML to the registry format with ERSConverter.main and then
 * converts the result back to XML, checking that the text value survives. The first test uses the
 * pre-global -r format with non-ASCII characters. The second copies server/poscfg.xml into a
 * temporary directory with one position's name removed and passes that directory to -c as the
 * configuration.
 */
package exc.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import exc.com.WCBufferedStream;

/** The registry converter: XML to the pre-global (-r) registry format and back. */
class ERSConverterTest
{
    @Test
    void preGlobalRoundTripKeepsNonAsciiText(@TempDir Path dir) throws Exception
    {
        Path xml = dir.resolve("in.xml"), reg = dir.resolve("pre.reg"), back = dir.resolve("back.xml");
        Files.writeString(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<eers-reg><entry name=\"SERVER\"><text pos=\"SVR_NAME\" value=\"\u00fc\u00f1\u00ed\"/></entry></eers-reg>\n");
        try
        {
            // XML to pre-global registry; the second call reads that file back to XML, so the
            // order matters.
            ERSConverter.main(new String[] {"-c", "server", "-r", xml.toString(), reg.toString()});
            ERSConverter.main(new String[] {"-c", "server", "-r", reg.toString(), back.toString()});
        }
        finally
        {
            // Puts the static WCBufferedStream setting back to true whether the conversions finish
            // or throw, so it does not carry into other tests in the same JVM.
            WCBufferedStream.setUseG1Stream(true);
        }
        assertTrue(Files.readString(back).contains("value=\"\u00fc\u00f1\u00ed\""), Files.readString(back));
    }

    @Test
    void aPositionWithNoNameInPoscfgIsSkipped(@TempDir Path dir) throws Exception
    {
        // Dropping the value attribute leaves position 14 without a name; the rest of the shipped
        // poscfg.xml is copied unchanged.
        Files.writeString(dir.resolve("poscfg.xml"), Files.readString(Path.of("server/poscfg.xml"))
            .replace("<key pos=\"14\" value=\"SVR_FL_MAX_HISTORY\"/>", "<key pos=\"14\"/>"));
        Path xml = dir.resolve("in.xml"), reg = dir.resolve("out.reg"), back = dir.resolve("back.xml");
        Files.writeString(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<eers-reg><entry name=\"SERVER\"><text pos=\"SVR_NAME\" value=\"EERS\"/></entry></eers-reg>\n");
        // Passing the temporary directory to -c makes both conversions read the altered
        // poscfg.xml.
        ERSConverter.main(new String[] {"-c", dir.toString(), xml.toString(), reg.toString()});
        ERSConverter.main(new String[] {"-c", dir.toString(), reg.toString(), back.toString()});
        // The whole converted file is the failure message, so a mismatch shows what came back.
        assertTrue(Files.readString(back).contains("pos=\"SVR_NAME\" value=\"EERS\""), Files.readString(back));
    }
}
