// Build helper run by build-res.sh in source-file mode: rewrites one AAR that still names
// android.support to AndroidX with Jetifier. Arguments: input AAR, output AAR.
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        // Uses Jetifier's built-in default mapping, so no config file is needed.
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor4(config, false, false, true, false, true, null,
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        // args[0] is read and args[1] written; both are required, since a missing one throws
        // ArrayIndexOutOfBoundsException before any work starts. The one-entry Set.of mapping
        // means exactly one AAR per run.
        processor.transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
