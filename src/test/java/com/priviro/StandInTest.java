package com.priviro;

import com.priviro.util.SkinUtil;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.MineskinStandIn;
import standin.StandInServer;

/** The shared fixture: boots the stand-in server and loads the plug-in from plugin.yml, as the start does. */
abstract class StandInTest {

    /** One mineskin stand-in for the whole run; SkinUtil reads its address once. */
    static final MineskinStandIn MINESKIN;

    static {
        try {
            MINESKIN = new MineskinStandIn(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("mineskin.upload", MINESKIN.uploadAddress());
    }

    @TempDir
    Path run;
    Server server;
    Main plugin;

    @BeforeEach
    void boot() throws Exception {
        boot(false);
    }

    void boot(boolean citizens) throws Exception {
        // A real server gives each plug-in its own class loader, so SkinUtil's memo starts empty there.
        SkinUtil.clearCache();
        server = new Server(run.toFile(), citizens);
        server.paced = false;
        plugin = (Main) server.loadPlugin();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Console lines, as typed into the start. */
    void run(String... lines) {
        for (String line : lines) StandInServer.execute(server, line);
    }

    void set(String key, Object value) {
        plugin.getConfig().set(key, value);
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    long logged(String text) {
        return server.log.stream().filter(l -> l.contains(text)).count();
    }

    List<LivingEntity> stalkers() {
        return server.getWorld().getEntities().stream().filter(e -> e.describe().contains("The Stalker"))
                .map(LivingEntity.class::cast).toList();
    }

    double distance(Entity a, Entity b) {
        return a.getLocation().distance(b.getLocation());
    }

    /** Ticks until the condition holds, at most max ticks; returns whether it held. */
    boolean tickUntil(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) server.tick(1);
        return condition.getAsBoolean();
    }
}
