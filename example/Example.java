import com.dorsadex.utils.database.QuotingStrategy;
import com.dorsadex.utils.datastore.DataStoreUtils;
import com.dorsadex.utils.extraction.TextAggregationProcessor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Usage: java -cp CLASSPATH example/Example.java TITLE CODES FILE...
 * Validates TITLE as a data store name, prints its quoted table and id column names,
 * then aggregates the tagged versions in FILE... for the comma-separated answer CODES.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String title = args[0];
        int code = DataStoreUtils.validateDataStoreName(title);
        if (code != DataStoreUtils.VALIDATION_OK) {
            System.out.println(DataStoreUtils.getValidationErrorDescription(code).get());
            System.exit(1);
        }
        String dataStoreName = DataStoreUtils.getDataStoreName(title);
        System.out.println("Table: " + DataStoreUtils.getDataStoreTableName(dataStoreName, QuotingStrategy.ANSI));
        System.out.println("Id column: " + DataStoreUtils.getIdColumnName(dataStoreName, QuotingStrategy.ANSI));

        Set<String> answerCodes = new LinkedHashSet<>(Arrays.asList(args[1].split(",")));
        List<String> documents = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            documents.add(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
        }
        System.out.println(TextAggregationProcessor.process(documents, answerCodes));
    }
}
