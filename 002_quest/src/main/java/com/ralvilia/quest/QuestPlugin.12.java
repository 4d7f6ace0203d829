package com.ralvilia.quest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;

public class QuestPlugin extends JavaPlugin implements Listener {

    final RikaBuilds rika = new RikaBuilds(this);

    /** 分子キットのアイテム一式（原子ブロック＋結合棒・火・燃えるものなど、最大9種） */
    List<ItemStack> molKitSlots(Elements.Compound c) {
        List<Material> mats = new ArrayList<>();
        List<String> nms = new ArrayList<>();
        if (c != null) {
            for (String sym : c.need().keySet()) {
                Elements.Atom a = Elements.atom(sym);
                if (a == null) continue;
                mats.add(a.block());
                nms.add("§f" + a.symbol() + " " + a.name() + "（" + a.color() + "）");
            }
        } else {
            for (String sym : new String[]{"H", "O", "C"}) {
                Elements.Atom a = Elements.atom(sym);
                mats.add(a.block());
                nms.add("§f" + a.symbol() + " " + a.name() + "（" + a.color() + "）");
            }
        }
        Material[] rest = {Material.END_ROD, Material.TORCH, Material.CAMPFIRE,
                Material.FLINT_AND_STEEL, Material.OAK_LOG, Material.WHITE_CONCRETE};
        String[] restN = {"§7エンドロッド（けつごうの ぼう）", "§6たいまつ（ひ）",
                "§6たき火（ひ）", "§e火うち石（ひを つける）", "§2木（もえるもの）", "§fブロック"};
        // Filler items are added only while the list has fewer than 9 entries. With the default H,
        // O and C, all 6 fit. A compound needing 9 or more atoms gets no fillers.
        for (int i = 0; i < rest.length && mats.size() < 9; i++) {
            mats.add(rest[i]);
            nms.add(restN[i]);
        }
        Material[] kit = mats.toArray(new Material[0]);
        String[] names = nms.toArray(new String[0]);
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < kit.length; i++) {
            ItemStack it = new ItemStack(kit[i], 64);
            ItemMeta im = it.getItemMeta();
            // Turns off the italic style that custom item names get by default.
            im.displayName(LegacyComponentSerializer.legacySection().deserialize(names[i])
                    .decoration(TextDecoration.ITALIC, false));
            it.setItemMeta(im);
            slots.add(it);
        }
        return slots;
    }

    private NamespacedKey compoundKey() { return new NamespacedKey(this, "compound"); }

    /** 化合物アイテムを渡す */
    void giveCompound(Player p, Elements.Compound c) { giveCompound(p, c, 4); }

    /** 化合物アイテムを数量指定で渡す */
    void giveCompound(Player p, Elements.Compound c, int n) {
        giveToHand(p, compoundItem(c, n));
        p.sendMessage("§b⚗️ " + c.formula() + " " + c.name() + " §7— " + plainJa(c.what()));
    }

    /** 化合物キーを埋め込んだアイテムを作る（設置時に反応を起こす） */
    private ItemStack compoundItem(Elements.Compound c, int n) {
        ItemStack it = new ItemStack(c.item(), n);
        ItemMeta im = it.getItemMeta();
        im.displayName(LegacyComponentSerializer.legacySection().deserialize(
                "§b" + c.formula() + " " + c.name()).decoration(TextDecoration.ITALIC, false));
        im.lore(List.of(LegacyComponentSerializer.legacySection().deserialize(
                "§7" + plainJa(c.what()))));
        // onCompoundPlace reads this key back, so the two must use the same NamespacedKey.
        im.getPersistentDataContainer().set(compoundKey(), PersistentDataType.STRING, c.key());
        it.setItemMeta(im);
        return it;
    }

    /** 地面まで下りて周りの雪を溶かし、大きな火を一定時間燃やしてから消す */
    private void blaze(Block src) {
        World w = src.getWorld();
        // Walks down at most 4 blocks until the block below is solid, so the fire sits on the
        // ground but never more than 4 below the source.
        Block base = src; int k=0; while (k<4 && !base.getRelative(0,-1,0).getType().isSolid()){base=base.getRelative(0,-1,0);k++;}
        List<Block> lit = new ArrayList<>();
        // 周りの雪を溶かす
        for (int dx=-3; dx<=3; dx++) for (int dz=-3; dz<=3; dz++) for (int dy=-1; dy<=2; dy++){
            Block t=base.getRelative(dx,dy,dz);
            // Physics is off so that clearing snow does not trigger block updates around it.
            if (t.getType()==Material.SNOW||t.getType()==Material.SNOW_BLOCK||t.getType()==Material.POWDER_SNOW) t.setType(Material.AIR,false);
        }
        // 中心ほど背の高い火の山を作る
        for (int dx=-2;dx<=2;dx++) for (int dz=-2;dz<=2;dz++){
            if (Math.abs(dx)==2 && Math.abs(dz)==2) continue;          // 角を抜く
            // The height falls off with Chebyshev distance: 3 at the centre, 2 on the inner ring
            // and 1 on the outer ring.
            int h=3-Math.max(Math.abs(dx),Math.abs(dz));               // 中心3段、外周1段
            for (int dy=0;dy<h;dy++){
                Block t=base.getRelative(dx,dy,dz);
                // Only passable, non-liquid blocks are set on fire, and only those are recorded
                // for later removal.
                if (t.isPassable()&&!t.isLiquid()){ t.setType(Material.FIRE,false); lit.add(t); }
            }
        }
        // The central column is 5 tall, above the mound's 3.
        for (int dy=0; dy<5; dy++){ Block t=base.getRelative(0,dy,0); if (t.isPassable()&&!t.isLiquid()){ t.setType(Material.FIRE,false); lit.add(t); } }
        Location c=base.getLocation().add(0.5,0.5,0.5);
        w.playSound(c,Sound.ITEM_FIRECHARGE_USE,1.2f,0.9f);
        w.playSound(c,Sound.ENTITY_BLAZE_SHOOT,1.0f,0.8f);
        new BukkitRunnable(){ int t=0; public void run(){
            // This runs every 5 ticks after a 2-tick delay, so it extinguishes on the 41st run,
            // about 200 ticks in. Only recorded blocks that are still FIRE are cleared.
            if (t++>=40){ for (Block b:lit) if (b.getType()==Material.FIRE) b.setType(Material.AIR,false);
                w.spawnParticle(Particle.LARGE_SMOKE,c.clone().add(0,1,0),60,1.0,1.0,1.0,0.02);
                w.playSound(c,Sound.BLOCK_FIRE_EXTINGUISH,1.0f,0.9f); cancel(); return; }
            w.spawnParticle(Particle.FLAME,c.clone().add(0,1.5,0),200,1.8,2.0,1.8,0.08);
            w.spawnParticle(Particle.LAVA,c,12,1.2,0.6,1.2,0);
            // 煙と青白い炎
            w.spawnParticle(Particle.LARGE_SMOKE,c.clone().add(0,4,0),40,1.2,1.0,1.2,0.03);
            w.spawnParticle(Particle.SOUL_FIRE_FLAME,c.clone().add(0,3,0),30,0.8,1.5,0.8,0.05);
            if (t%4==0) w.playSound(c,Sound.BLOCK_FIRE_AMBIENT,1.6f,0.7f);
            if (t%12==0) w.playSound(c,Sound.ENTITY_BLAZE_BURN,1.2f,0.8f);
        }}.runTaskTimer(this,2L,5L);
    }

    /** 火元になるブロックか */
    private static boolean isFireSource(Material m){
        return m==Material.FIRE||m==Material.CAMPFIRE||m==Material.SOUL_CAMPFIRE||m==Material.TORCH||m==Material.WALL_TORCH;
    }

    /** 設置地点から横と下へ広がる空間を探し、時間をかけて水で満たして池にする */
    private void floodPond(Block start){
        // Fills at most 120 blocks within 7 blocks horizontally of the start, and never above the
        // start's height.
        World w=start.getWorld(); int y0=start.getY(); final int MAX=120,R=7;
        Set<String> seen=new HashSet<>(); ArrayDeque<Block> q=new ArrayDeque<>();
        List<Block> pond=new ArrayList<>();
        // The start block is taken without a type check. Only its neighbours must be air, cave air
        // or water.
        q.add(start); seen.add(start.getX()+":"+start.getY()+":"+start.getZ());
        while(!q.isEmpty() && pond.size()<MAX){ Block b=q.poll(); pond.add(b);
            // The search spreads in four horizontal directions and down, never up, so water cannot
            // climb.
            for (int[] d:new int[][]{{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{0,-1,0}}){
                Block n=b.getRelative(d[0],d[1],d[2]);
                if (n.getY()>y0) continue; if (Math.abs(n.getX()-start.getX())>R||Math.abs(n.getZ()-start.getZ())>R) continue;
                Material m=n.getType(); if(!(m==Material.AIR||m==Material.CAVE_AIR||m==Material.WATER)) continue;
                // The seen set uses "x:y:z" keys so that each block is queued once.
                String k=n.getX()+":"+n.getY()+":"+n.getZ(); if(seen.add(k)) q.add(n);
            }
        }
        List<Block> list=pond;
        new BukkitRunnable(){ int i=0; public void run(){
            // Places 12 blocks per run every 3 ticks, so 120 blocks take 10 runs. Physics is on
            // here so the water settles.
            for (int n=0; n<12 && i<list.size(); n++, i++) list.get(i).setType(Material.WATER,true);
            // i grows by 12, so the sound plays every other batch. A final partial batch can miss
            // it.
            if (i>0 && i%24==0) w.playSound(list.get(0).getLocation(),Sound.AMBIENT_UNDERWATER_ENTER,0.6f,1.4f);
            if (i>=list.size()){ w.spawnParticle(Particle.SPLASH,start.getLocation().add(.5,1,.5),40,1.5,.3,1.5,.05); cancel(); }
        }}.runTaskTimer(this,4L,3L);
    }

    /** テキストのホログラムを指定tickだけ表示して消す */
    void floatLabel(Location at, String text, long ticks){
        TextDisplay td = at.getWorld().spawn(at, TextDisplay.class, t -> {
            t.text(LegacyComponentSerializer.legacySection().deserialize(text));
            t.setBillboard(Display.Billboard.CENTER);
            // An alpha of 180 gives a semi-transparent background.
            t.setBackgroundColor(Color.fromARGB(180, 10, 30, 60));
            t.setViewRange(0.6f);
            Transformation tr = t.getTransformation();
            tr.getScale().set(1.2f, 1.2f, 1.2f);
            t.setTransformation(tr);
        });
        // The display is removed after the given number of ticks.
        getServer().getScheduler().runTaskLater(this, td::remove, ticks);
    }

    /* =============================================================== 装置：原子の向きから結合方向 */

    @EventHandler
    public void onBondRodPlace(BlockPlaceEvent e) {
        Block b = e.getBlockPlaced();
        if (b.getType() != Material.END_ROD) return;
        if (rika == null || !rika.insideShop(b.getLocation())) return;
        // 設置の後で、隣の原子ブロックへ向きを合わせる
        schedule(() -> {
            // The block may have changed before the task runs, so it is checked again.
            if (b.getType() != Material.END_ROD) return;
            // The rod faces the first neighbour that is an atom block, tried in the order east,
            // west, north, south, and only horizontally.
            for (BlockFace f : new BlockFace[]{BlockFace.EAST, BlockFace.WEST, BlockFace.NORTH, BlockFace.SOUTH}) {
                if (!Elements.isAtomBlock(b.getRelative(f).getType())) continue;
                BlockData data = b.getBlockData();
                if (data instanceof Directional d) {
                    d.setFacing(f);
                    b.setBlockData(d, false);
                }
                return;
            }
        });
    }

    /* =============================================================== 装置：化合（設置でトリガー） */

    @EventHandler
    public void onCompoundPlace(BlockPlaceEvent e) {
        ItemStack it = e.getItemInHand();
        if (it == null || !it.hasItemMeta()) return;
        String key = it.getItemMeta().getPersistentDataContainer()
                .get(compoundKey(), PersistentDataType.STRING);
        // Items with no compound key, or with an unknown key, fall through to a normal placement.
        if (key == null) return;
        Elements.Compound c = Elements.compound(key);
        if (c == null) return;
        Block b = e.getBlockPlaced();
        World w = b.getWorld();
        Player p = e.getPlayer();
        // The replaced state is captured now because by the deferred task the block is already the
        // placed one.
        BlockState replaced = e.getBlockReplacedState();   // 置き換えられた元ブロック
        getServer().getScheduler().runTask(this, () -> applyCompound(c, b, w, p, replaced));
    }
}
