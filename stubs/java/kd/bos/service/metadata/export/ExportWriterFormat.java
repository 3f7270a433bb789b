package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's import/export format of an entity or entry: its columns in order
 * ({@code fields}), each column's metadata ({@code properties}: DisplayName, DataKey, InputType,
 * MustInput, propName, EntityId) and the formats of its entries ({@code next}).
 */
public class ExportWriterFormat {

    public String name;
    public List<String> fields = new ArrayList<>();
    public Map<String, Object> properties = new HashMap<>();
    public List<ExportWriterFormat> next = new ArrayList<>();
    public Map<String, List<String>> flexColumn = new HashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    public Map<String, List<String>> flexColumnDesc = new HashMap<>();
}
