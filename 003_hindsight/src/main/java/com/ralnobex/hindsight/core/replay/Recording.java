package com.ralnobex.hindsight.core.replay;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A replay file of either kind: Hindsight's own .hsr or ReplayMod's .mcpr,
 * behind one interface.
 */
public final class Recording implements Closeable
{
    public enum Kind { HINDSIGHT, REPLAYMOD }

    /** Whether the file's name marks it as a .hsr or .mcpr replay. */
    public static boolean isReplay(Path file)
    {
        // The check ignores case, so ".MCPR" and ".Hsr" count too; open() uses the same test.
        String name = file.getFileName().toString().toLowerCase();
        return name.endsWith(Hsr.EXTENSION) || name.endsWith(Mcpr.EXTENSION);
    }

    /** The entry holding this tool's camera data inside a .mcpr. */
    public static final String EXTRAS = "hindsight_camera.json";

    public final Path path;
    public final Kind kind;
    public final int protocol;
    public final String minecraft;
    public final long date;
    public final int duration;
    public final List<String> players;
    /** What to call the place this was recorded at: a world, or a server. */
    public final String place;

    /** Does the recording begin at the moment you joined? */
    public final boolean startsAtLogin;
    /** Where the recording's start stands, never negative; 0 for ReplayMod files. */
    public final int start;
    /** The recording player's name; null for ReplayMod files. */
    public final String recordedBy;
    /** The server name, which {@link #place} may replace with another name. */
    public final String server;
    /** The recorder's own id; null for ReplayMod files. */
    public final String recordedById;

    private final Hsr.Archive hsr;
    private final Mcpr.Archive mcpr;

    private Recording(Hsr.Archive archive)
    {
        this.path = archive.path;
        this.kind = Kind.HINDSIGHT;
        this.hsr = archive;
        this.mcpr = null;
        this.protocol = archive.meta.protocol;
        this.minecraft = archive.meta.minecraft;
        this.date = archive.meta.date;
        this.duration = archive.meta.duration;
        this.players = archive.meta.players;
        // A world name is preferred; the server name is used when no world is recorded.
        this.place = archive.meta.world != null ? archive.meta.world : archive.meta.server;
        this.startsAtLogin = true; // ours always begin at the login
        // A negative start in the file is clamped to 0.
        this.start = Math.max(0, archive.meta.start);
        this.recordedBy = archive.meta.recordedBy;
        this.server = archive.meta.server;
        this.recordedById = archive.meta.recordedById;
    }

    private Recording(Mcpr.Archive archive)
    {
        this.path = archive.path;
        this.kind = Kind.REPLAYMOD;
        this.hsr = null;
        this.mcpr = archive;
        this.protocol = archive.meta.protocol;
        this.minecraft = archive.meta.mcversion;
        this.date = archive.meta.date;
        this.duration = archive.meta.duration;
        this.players = archive.meta.players;
        // The name the user gave the server wins over the address-derived serverName.
        this.place = archive.meta.customServerName != null ? archive.meta.customServerName : archive.meta.serverName;
        this.startsAtLogin = archive.startsAtLogin();
        // A .mcpr carries no start, so it is always 0.
        this.start = 0;
        this.recordedBy = null;
        this.server = archive.meta.serverName;
        this.recordedById = null;
    }

    public static Recording open(Path path) throws IOException
    {
        String name = path.getFileName().toString().toLowerCase();
        // The kind is chosen by extension alone; the archive constructors throw on damaged or
        // foreign content.
        if (name.endsWith(Hsr.EXTENSION)) return new Recording(new Hsr.Archive(path));
        if (name.endsWith(Mcpr.EXTENSION)) return new Recording(new Mcpr.Archive(path));
        throw new IOException("Not a replay file: " + path.getFileName());
    }

    /** One packet in decoded wire form, and nothing of the file around it. */
    public record Packet(int phase, int time, byte[] data) {}

    public interface Packets extends Closeable
    {
        /** The next, or null at the end. */
        Packet next() throws IOException;
    }

    /** The recording's packets, without snapshots. */
    public Packets packets() throws IOException
    {
        return records(false);
    }

    /** The recording's packets with snapshots among them. */
    public Packets records() throws IOException
    {
        return records(true);
    }

    private Packets records(boolean snapshots) throws IOException
    {
        if (hsr != null)
        {
            Hsr.Reader reader = hsr.packets();
            return new Packets()
            {
                @Override
                public Packet next() throws IOException
                {
                    Hsr.Rec rec;
                    // phase 3 records are snapshots
                    while ((rec = reader.next()) != null)
                        if (snapshots || rec.phase() != Hsr.SNAPSHOT) break;
                    return rec == null ? null : new Packet(rec.phase(), rec.time(), rec.data());
                }

                @Override
                public void close() throws IOException
                {
                    reader.close();
                }
            };
        }

        Mcpr.Reader reader = mcpr.packets();
        return new Packets()
        {
            @Override
            public Packet next() throws IOException
            {
                Mcpr.Rec rec = reader.next();
                // The .mcpr format has no phases, so every packet gets -1 and the snapshots flag
                // has no effect here.
                return rec == null ? null : new Packet(-1, rec.time(), rec.data());
            }

            @Override
            public void close() throws IOException
            {
                reader.close();
            }
        };
    }

    /** An entry's bytes, or null when the archive has no such entry. */
    public byte[] entry(String name) throws IOException
    {
        return hsr != null ? hsr.entry(name) : mcpr.entry(name);
    }

    /**
     * The timelines. For a .mcpr, the camera data this tool keeps in
     * {@link #EXTRAS} is applied to ReplayMod's keyframes, matched by video time.
     */
    public CameraPath.Timelines timelines() throws IOException
    {
        if (hsr != null) return Hsr.readCamera(hsr.entry(Hsr.CAMERA));

        CameraPath.Timelines timelines = CameraPath.Timelines.read(mcpr.entry(Mcpr.TIMELINES));
        byte[] extras = mcpr.entry(EXTRAS);
        if (extras != null)
        {
            CameraPath.Timelines ours = Hsr.readCamera(extras);
            // Only paths present in both files are merged. Camera data in EXTRAS for a path that
            // ReplayMod's timelines lack is ignored.
            for (Map.Entry<String, CameraPath> e : timelines.paths.entrySet())
            {
                CameraPath mine = ours.paths.get(e.getKey());
                if (mine == null) continue;
                e.getValue().shake = mine.shake;
                for (CameraPath.CamKey k : e.getValue().camera)
                    for (CameraPath.CamKey m : mine.camera)
                    {
                        // Keyframes pair up only when their video times are equal. If several of
                        // ours share one time, the last one wins.
                        if (m.video != k.video) continue;
                        k.fov = m.fov;
                        k.dayTime = m.dayTime;
                        k.follow = m.follow;
                        k.followRelative = m.followRelative;
                        k.fixed = m.fixed;
                        k.fixedAlpha = m.fixedAlpha;
                        k.fx = m.fx;
                        k.fy = m.fy;
                        k.fz = m.fz;
                    }
            }
        }
        return timelines;
    }

    public List<Markers.Marker> markers() throws IOException
    {
        // Copied into a new list so the caller can edit it freely.
        return new ArrayList<>(hsr != null ? Hsr.readMarkers(hsr.entry(Hsr.MARKERS))
                                           : Markers.read(mcpr.entry(Mcpr.MARKERS)));
    }

    /**
     * Write edited timelines and markers back; with no markers, the markers
     * entry is removed.
     */
    public static void saveEdits(Path file, Kind kind, CameraPath.Timelines timelines,
                                 List<Markers.Marker> markers) throws IOException
    {
        Map<String, byte[]> changes = new HashMap<>();
        if (kind == Kind.HINDSIGHT)
        {
            changes.put(Hsr.CAMERA, Hsr.writeCamera(timelines));
            // A null value makes the update drop the markers entry.
            changes.put(Hsr.MARKERS, markers.isEmpty() ? null : Hsr.writeMarkers(markers));
        }
        else
        {
            changes.put(Mcpr.TIMELINES, timelines.write());
            // Both entries are written for a .mcpr: ReplayMod reads the timelines, and timelines()
            // merges back the extra camera fields from EXTRAS.
            changes.put(EXTRAS, Hsr.writeCamera(timelines));
            changes.put(Mcpr.MARKERS, markers.isEmpty() ? null : Markers.write(markers));
        }
        Hsr.update(file, changes);
    }

    @Override
    public void close() throws IOException
    {
        if (hsr != null) hsr.close(); else mcpr.close();
    }
}
