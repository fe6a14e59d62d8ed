// Stand-in for the Spaulding server's ECG side, which can't be had here: takes acquisition packages (the zip the
// app's core builds: acquisition.json and the samples, ecg.raw), checks their checksum, keeps them, "processes" them
// over a poll or two, answers the report (subject id, PNG URL, reader assignment URL), draws the report PNG from the
// uploaded samples and takes reader assignments. Formats: README.md, "Server data formats".
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

public class UploadHandlers {
    /** Polls of a recording's status before its report is ready. */
    private static final int POLLS_TO_PROCESS = 2;
    private static final int POLL_INTERVAL_MS = 200;
    /** Peak-to-peak below this on every lead: no ECG signal to report on (leads off). */
    private static final int FLAT_MICROVOLTS = 50;

    private final SpauldingServerStub server;
    private final Map<String, Recording> recordings = new ConcurrentHashMap<>();
    private int newSubjects = 0;

    /** A received acquisition package; leads is null when it could not be read. */
    private static class Recording {
        String site;
        JSONObject description;
        short[][] leads;
        int sampleRate;
        int polls;
        int subjectID;
    }

    public UploadHandlers(SpauldingServerStub server) {
        this.server = server;
    }

    /**
     * /upload/&lt;site&gt;: an upload; /upload/&lt;site&gt;/&lt;id&gt;: its status, then report;
     * /upload/&lt;site&gt;/&lt;id&gt;/png: the report PNG; /upload/&lt;site&gt;/&lt;id&gt;/reader?reader=&lt;reader id&gt;: reader assignment.
     */
    public void handle(HttpExchange exchange) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().substring("/upload/".length()).split("/");
        Recording recording = parts.length > 1 ? recordings.get(parts[1]) : null;
        if (parts.length == 1) {
            upload(exchange, parts[0]);
        } else if (recording == null || !recording.site.equals(parts[0])) {
            SpauldingServerStub.respond(exchange, 404, "application/json", new JSONObject().put("status", "ERROR").toString());
        } else if (parts.length == 2) {
            status(exchange, parts[1], recording);
        } else if (parts[2].equals("png")) {
            png(exchange, recording);
        } else {
            assignReader(exchange, parts[1], recording);
        }
    }

    private String recordingURL(String site, String id) {
        return server.baseURL + "/upload/" + site + "/" + id;
    }

    private void upload(HttpExchange exchange, String site) throws Exception {
        Map<String, String> query = SpauldingServerStub.form(String.valueOf(exchange.getRequestURI().getRawQuery()));
        byte[] zip = SpauldingServerStub.multipart(exchange).get("iqacq.zip");
        JSONObject answer = new JSONObject();
        if (zip == null) {
            SpauldingServerStub.respond(exchange, 200, "application/json", answer.put("status", "ERROR").put("message", "No iqacq.zip").toString());
            return;
        }
        long checksum = ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(zip)).getLong();
        if (!String.valueOf(checksum).equals(query.get("chk"))) {
            SpauldingServerStub.respond(exchange, 200, "application/json", answer.put("status", "ERROR").put("message", "Checksum mismatch").toString());
            return;
        }
        String id = String.format("%016x", checksum);
        Path dir = Files.createDirectories(server.receivedDir.resolve("ecg").resolve(site));
        Files.write(dir.resolve(id + ".zip"), zip);

        Recording recording = read(zip);
        recording.site = site;
        recordings.put(id, recording);
        answer.put("status", recording.leads == null ? "ECG_ERROR" : "OK").put("checksum", checksum)
                .put("uploadtime", query.get("uploadtime")).put("reportURL", recordingURL(site, id));
        SpauldingServerStub.respond(exchange, 200, "application/json", answer.toString());
    }

    /** Reads a package: its description and samples; leads stay null when it is unreadable or has no ECG signal. */
    private Recording read(byte[] zip) {
        Recording recording = new Recording();
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                files.put(entry.getName(), in.readAllBytes());
            }
            recording.description = new JSONObject(new String(files.get("acquisition.json"), StandardCharsets.UTF_8));
            JSONArray leadNames = recording.description.getJSONArray("leads");
            int frames = recording.description.getInt("frames");
            ByteBuffer samples = ByteBuffer.wrap(files.get(recording.description.getString("samples"))).order(ByteOrder.LITTLE_ENDIAN);
            short[][] leads = new short[leadNames.length()][frames];
            int peakToPeak = 0;
            for (int lead = 0; lead < leads.length; lead++) {
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
                for (int frame = 0; frame < frames; frame++) {
                    leads[lead][frame] = samples.getShort((frame * leads.length + lead) * 2);
                    min = Math.min(min, leads[lead][frame]);
                    max = Math.max(max, leads[lead][frame]);
                }
                peakToPeak = Math.max(peakToPeak, max - min);
            }
            recording.sampleRate = recording.description.getInt("sampleRate");
            recording.leads = frames > 0 && peakToPeak >= FLAT_MICROVOLTS ? leads : null;
        } catch (Exception e) {
            recording.leads = null;
        }
        return recording;
    }

    /** The processing status; once processed, the report. */
    private void status(HttpExchange exchange, String id, Recording recording) throws Exception {
        JSONObject answer = new JSONObject();
        if (recording.leads == null) {
            answer.put("status", "ECG_ERROR").put("message", "The ECG could not be read");
        } else if (++recording.polls < POLLS_TO_PROCESS) {
            answer.put("status", "PROCESSING").put("percentage", 100 * recording.polls / POLLS_TO_PROCESS)
                    .put("pollInterval", POLL_INTERVAL_MS);
        } else {
            synchronized (this) {
                if (recording.subjectID == 0) {
                    JSONObject demographics = recording.description.optJSONObject("demographics");
                    int known = demographics == null ? -1 : demographics.optInt("subjectID", -1);
                    recording.subjectID = known > 0 ? known : 1000 + ++newSubjects;
                }
            }
            String url = recordingURL(recording.site, id);
            answer.put("status", "DONE").put("percentage", 100).put("subjectID", recording.subjectID)
                    .put("pngURL", url + "/png").put("readerAssignmentURL", url + "/reader");
        }
        SpauldingServerStub.respond(exchange, 200, "application/json", answer.toString());
    }

    /** The report: leads I, II, III, aVR ... in 3 rows of 4 columns (2.5 s each), lead II as the rhythm strip. */
    private void png(HttpExchange exchange, Recording recording) throws Exception {
        if (recording.leads == null) {
            SpauldingServerStub.respond(exchange, 404, "application/json", new JSONObject().put("status", "ECG_ERROR").toString());
            return;
        }
        final int pxPerMM = 4, rowMM = 25, marginMM = 5, seconds = 10;
        BufferedImage image = new BufferedImage((2 * marginMM + 25 * seconds) * pxPerMM, (2 * marginMM + 4 * rowMM) * pxPerMM, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int mm = 0; mm * pxPerMM < Math.max(image.getWidth(), image.getHeight()); mm++) {
            g.setColor(mm % 5 == 0 ? new Color(240, 150, 150) : new Color(255, 215, 215));
            g.drawLine(mm * pxPerMM, 0, mm * pxPerMM, image.getHeight());
            g.drawLine(0, mm * pxPerMM, image.getWidth(), mm * pxPerMM);
        }
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2));
        double pxPerSample = 25.0 * pxPerMM / recording.sampleRate, pxPerMicrovolt = 10.0 * pxPerMM / 1000;
        for (int row = 0; row < 4; row++) {
            int baseline = (marginMM + row * rowMM + rowMM / 2) * pxPerMM;
            for (int column = 0; column < (row == 3 ? 1 : 4); column++) {
                int lead = row == 3 ? 1 : column * 3 + row;
                int first = (int) (column * 2.5 * recording.sampleRate);
                int last = Math.min(recording.leads[lead].length, row == 3 ? seconds * recording.sampleRate : (int) ((column + 1) * 2.5 * recording.sampleRate));
                for (int s = first + 1; s < last; s++) {
                    g.drawLine((int) (marginMM * pxPerMM + (s - 1) * pxPerSample), (int) (baseline - recording.leads[lead][s - 1] * pxPerMicrovolt),
                            (int) (marginMM * pxPerMM + s * pxPerSample), (int) (baseline - recording.leads[lead][s] * pxPerMicrovolt));
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** Assigns the recording to one of its site's readers: kept as received/readers/&lt;site&gt;/&lt;id&gt;.json. */
    private void assignReader(HttpExchange exchange, String id, Recording recording) throws Exception {
        Map<String, String> form = SpauldingServerStub.form(new String(SpauldingServerStub.body(exchange), StandardCharsets.UTF_8));
        String reader = SpauldingServerStub.form(String.valueOf(exchange.getRequestURI().getRawQuery())).get("reader");
        JSONArray readers = new JSONObject(server.readData("sites/" + recording.site + ".json")).getJSONArray("readers");
        JSONObject assigned = null;
        for (int i = 0; i < readers.length(); i++) {
            if (String.valueOf(readers.getJSONObject(i).getInt("id")).equals(reader)) {
                assigned = readers.getJSONObject(i);
            }
        }
        JSONObject answer = new JSONObject().put("status", assigned == null ? "ERROR" : "OK");
        if (assigned != null) {
            Path dir = Files.createDirectories(server.receivedDir.resolve("readers").resolve(recording.site));
            JSONObject assignment = new JSONObject().put("recording", id).put("reader", assigned).put("by", form.get("username"));
            Files.write(dir.resolve(id + ".json"), assignment.toString().getBytes(StandardCharsets.UTF_8));
            answer.put("reader", assigned);
        }
        SpauldingServerStub.respond(exchange, 200, "application/json", answer.toString());
    }
}
