/*
 * Shows the packets logged by the connected holter's serial monitor in a table that stays live as
 * the monitor reports events. On initialize the controller registers itself as the monitor's
 * listener and fills the table from the events the monitor already holds. Later events arrive
 * through onEvent and onEventDiscard, which move onto the JavaFX thread before they touch the
 * table. The selected filter is used in two places: it is handed to the monitor, and addTableItem
 * tests it again for each row. Pause, resume, reset and save forward to the monitor, and save runs
 * an export task on the app executor.
 */
package com.brametra.diabruxo.layout;

import com.brametra.diabruxo.App;
import com.brametra.diabruxo.Holter;
import com.brametra.diabruxo.HolterCommand;
import com.brametra.diabruxo.SerialMonitor;
import com.brametra.diabruxo.SerialMonitor.EventDiscardListener;
import com.brametra.diabruxo.SerialMonitor.EventListener;
import com.brametra.diabruxo.SerialMonitor.PacketDirection;
import com.brametra.diabruxo.SerialMonitor.PacketEvent;
import com.brametra.diabruxo.SerialMonitor.SerialEvent;
import com.brametra.diabruxo.task.SerialMonitorExportTask;

import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialMonitorController implements Initializable, EventListener, EventDiscardListener {
    private static final Logger LOG = LogManager.getLogger(SerialMonitorController.class);

    /**
     * Time-only pattern with millisecond precision, so rows that differ by a few milliseconds stay
     * distinguishable and the date is not shown.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private ResourceBundle lang;

    /**
     * Set from the connected holter in initialize, and used by every button handler and by the
     * table refresh afterwards.
     */
    private SerialMonitor monitor;

    @FXML private Label serialPortLabel;
    @FXML private Label baudRateLabel;

    @FXML private Button saveButton;
    @FXML private Button pauseButton;
    @FXML private Button resumeButton;

    @FXML private ComboBox<SerialEventFilterType> filterComboBox;

    @FXML private TableView<PacketEvent> tableView;
    @FXML private TableColumn<PacketEvent, LocalDateTime> dateTimeColumn;
    @FXML private TableColumn<PacketEvent, PacketDirection> directionColumn;
    @FXML private TableColumn<PacketEvent, Integer[]> dataColumn;
    @FXML public TableColumn<PacketEvent, String> packetTypeColumn;
    @FXML public TableColumn<PacketEvent, Integer> crcColumn;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lang = resources;

        Holter holter = App.getConnectedHolter();
        monitor = holter.getSerialMonitor();

        serialPortLabel.setText(holter.getSerialPortName());
        baudRateLabel.setText(String.valueOf(holter.getBaudRate()));

        // Binding managed to visible makes the hidden button take no layout space. Resume's
        // visibility is the inverse of pause's, so only pauseButton.setVisible is ever called, and
        // the initial state comes from monitor.isPaused.
        pauseButton.managedProperty().bind(pauseButton.visibleProperty());
        resumeButton.managedProperty().bind(resumeButton.visibleProperty());
        resumeButton.visibleProperty().bind(pauseButton.visibleProperty().not());
        pauseButton.setVisible(!monitor.isPaused());

        filterComboBox.getItems().addAll(SerialEventFilterType.values());
        // The listener is added before select(EVERYTHING), so that selection already fires
        // onFilterSelected and gives the monitor its filter.
        filterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onFilterSelected());
        filterComboBox.getSelectionModel().select(SerialEventFilterType.EVERYTHING);
        filterComboBox.setCellFactory(param -> new ListCell<>() {
            @Override
            public void updateItem(SerialEventFilterType item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    String s = switch (item) {
                        case ONLY_PACKET_RECEIVED -> App.localized("ui.serialmonitor.table.filter.received");
                        case ONLY_PACKET_TRANSMITTED -> App.localized("ui.serialmonitor.table.filter.transmitted");
                        case EVERYTHING -> App.localized("ui.serialmonitor.table.filter.everything");
                    };
                    setText(s);
                } else {
                    setText(null);
                }
            }
        });
        // The closed combo box is given a cell from the same factory, so it shows the localized
        // text rather than the enum constant name.
        filterComboBox.setButtonCell(filterComboBox.getCellFactory().call(null));

        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // The table gets its own list here, and the reload at the end of initialize fills it.
        tableView.setItems(FXCollections.observableArrayList());

        dateTimeColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getDateTime()));
        directionColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getDirection()));
        dataColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getData()));
        packetTypeColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(getPacketTypeName(data.getValue())));
        crcColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getCRC8()));

        dateTimeColumn.setCellFactory(param -> new LabelCell<>(dateTimeFormatter::format));
        // Any direction other than RECEIVED is shown as OUT.
        directionColumn.setCellFactory(param -> new LabelCell<>(direction -> direction == PacketDirection.RECEIVED ? "IN" : "OUT"));
        dataColumn.setCellFactory(param -> new LabelCell<>(this::getDataAsString));
        packetTypeColumn.setCellFactory(param -> new LabelCell<>(string -> string));
        // The CRC is shown as two upper-case hex digits, so 10 becomes 0A.
        crcColumn.setCellFactory(param -> new LabelCell<>(crc -> String.format("%02X", crc)));

        // From this point the monitor reports new and discarded events through onEvent and
        // onEventDiscard.
        monitor.addListener(this);

        reloadTableItems();
    }


    /**
     * Rebuilds the table from the monitor's stored events, so rows hidden by the previous filter
     * come back when a wider filter is chosen.
     */
    private void onFilterSelected() {
        var filter = filterComboBox.getValue();
        monitor.setFilter(filter.getFilter());
        reloadTableItems();
    }


    private void pause() {
        // Only pauseButton is toggled, because the resume button's visibility follows it through
        // the binding.
        pauseButton.setVisible(false);
        monitor.pause();
    }


    private void resume() {
        pauseButton.setVisible(true);
        monitor.resume();
    }

    /**
     * Replaces all rows. Non-packet events are skipped, and each packet still has to pass the
     * current filter in addTableItem.
     */
    private void reloadTableItems() {
        tableView.getItems().clear();
        monitor.getEvents().stream()
                .filter(event -> event instanceof PacketEvent)
                .forEach(event -> addTableItem((PacketEvent) event));
    }


    /**
     * Both the reload and the live events pass through this check, so packets that arrive later
     * also respect the chosen filter.
     */
    private void addTableItem(PacketEvent event) {
        var filter = filterComboBox.getValue();
        if (filter.getFilter().test(event)) {
            tableView.getItems().add(event);
        }
    }


    /**
     * Removal is by equality, and nothing changes if the event is not shown.
     */
    private void removeTableItem(PacketEvent event) {
        tableView.getItems().remove(event);
    }



    /**
     * The packet type as the table and the saved sheet show it.
     */
    public static String getPacketTypeName(PacketEvent event) {
        // For received packets the type byte decides the label: 0xF1 gives ENERGY MESSAGE, 0xFF
        // gives EMG MESSAGE, and any other value gives INFO MESSAGE. For transmitted packets the
        // byte is looked up as a HolterCommand, and a null lookup gives UNKNOWN CMD.
        if (event.getDirection() == PacketDirection.RECEIVED) {
            return switch (event.getPacketType()) {
                case 0xF1 -> "ENERGY MESSAGE";
                case 0xFF -> "EMG MESSAGE";
                default -> "INFO MESSAGE";
            };
        }
        HolterCommand command = HolterCommand.from(event.getPacketType());
        return command == null ? "UNKNOWN CMD" : command.name();
    }

    // Hex dump of the packet bytes, eight per line
    private String getDataAsString(Integer[] data) {
        StringBuilder builder = new StringBuilder();
        // Ten bytes, for example, give eight values separated by three spaces, then a line break
        // and the last two values. The mask keeps only the low byte, so -1 prints as FF.
        for (int i = 0; i < data.length; i += 8) {
            if (i != 0) builder.append("\n");
            for (int j = i; j < Math.min(i + 8, data.length); j++) {
                if (j != i) builder.append(" ".repeat(3));
                builder.append(String.format("%02X", data[j] & 0xFF));
            }
        }
        return builder.toString();
    }

    @Override
    public void onEvent(SerialEvent event) {
        // runLater defers the table change to the JavaFX application thread, whichever thread
        // calls this.
        Platform.runLater(() -> {
            if (event instanceof PacketEvent) {
                addTableItem((PacketEvent) event);
            }
        });
    }

    @Override
    public void onEventDiscard(SerialEvent event) {
        // A discarded packet loses its row through the same deferral to the JavaFX thread.
        Platform.runLater(() -> {
            if (event instanceof PacketEvent) {
                removeTableItem((PacketEvent) event);
            }
        });
    }

    @FXML
    private void handleResetButtonAction(ActionEvent actionEvent) {
        // Both the monitor's stored events and the table rows are cleared.
        monitor.clear();
        tableView.getItems().clear();
    }


    @FXML
    private void handleSaveButtonAction() {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(App.localized("ui.serialmonitor.save.filechooser.title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLSX", "*.xlsx"));
        // The dialog returns null when it is cancelled, and then nothing is saved.
        final File file = chooser.showSaveDialog(saveButton.getScene().getWindow());
        if (file != null) {
            final SerialMonitorExportTask task = new SerialMonitorExportTask(file, monitor);
            // A failure is only logged, and the user gets no message.
            task.setOnFailed(e -> LOG.error("Cannot save the serial monitor packets", task.getException()));
            // The save button stays disabled while this export runs. The next save replaces the
            // binding with one to its own task.
            saveButton.disableProperty().bind(task.runningProperty());
            App.getExecutor().execute(task);
        }
    }

    @FXML
    private void handlePauseButtonAction() {
        pause();
    }

    @FXML
    private void handleResumeButtonAction() {
        resume();
    }

    /**
     * Renders each value as a reused Label graphic through the given converter. GRAPHIC_ONLY hides
     * the cell's own text, and a null item, as in empty rows, clears the graphic.
     */
    private static class LabelCell<T> extends TableCell<PacketEvent, T> {
        private final Label label;
        private final Function<T, String> converter;

        public LabelCell(Function<T, String> converter) {
            this.label = new Label();
            this.converter = converter;
            this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (item == null) {
                setGraphic(null);
            } else {
                label.setText(converter.apply(item));
                setGraphic(label);
            }
        }
    }

    /**
     * One predicate for each choice. All three reject events that are not PacketEvent, and the
     * first two also check the direction.
     */
    private enum SerialEventFilterType {
        ONLY_PACKET_RECEIVED(event -> event instanceof PacketEvent && ((PacketEvent) event).getDirection() == PacketDirection.RECEIVED),
        ONLY_PACKET_TRANSMITTED(event -> event instanceof PacketEvent && ((PacketEvent) event).getDirection() == PacketDirection.TRANSMITTED),
        EVERYTHING(event -> event instanceof PacketEvent),
        ;

        private final Predicate<SerialEvent> tester;

        SerialEventFilterType(Predicate<SerialEvent> tester) {
            this.tester = tester;
        }

        public Predicate<SerialEvent> getFilter() {
            return tester;
        }

    }
}
