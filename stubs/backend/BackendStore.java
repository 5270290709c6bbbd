/*
 * In-memory data and request logic of the stand-in server (see BackendServer for the seed format).
 * Every public operation is synchronized on the store, so concurrent requests see consistent data.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackendStore {

    static final long MAX_UPLOAD = 2L * 1024 * 1024;

    // ---- model ----------------------------------------------------------------------------

    static final class User {
        int id;
        String login, password, status, displayName, headImage;
        long balance; // hundredths
    }

    static final class Message {
        int id, userId;
        String title, content, createdate, phone, mobile, source, username, state;
    }

    static final class Named {
        int id;
        String name;
    }

    static final class Product {
        int id, categoryId;
        String name, pic;
    }

    static final class Site {
        int id, industryId, cost; // cost in yuan
        long dailyVolume;
        String name, displaytime, displaynum, issuetime;
        Set<Integer> categories = new LinkedHashSet<>();
        List<String[]> channels = new ArrayList<>();
    }

    static final class Placement {
        int siteId, issues;
        String displaytime, displaynum, issuetime;
        List<String[]> channels = new ArrayList<>();
    }

    static final class Ad {
        int id, userId, productId;
        String title, productName, remark, pic, secondPic, issuedate;
        boolean auto;
        long pv;
        List<Placement> placements = new ArrayList<>();
    }

    static final class CostRecord {
        int id, adId, siteId;
        long cost; // yuan
        String date;
    }

    static final class Upload {
        final byte[] data;
        final String contentType;

        Upload(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    final List<User> users = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Named> categories = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final List<Named> industries = new ArrayList<>();
    final List<Site> sites = new ArrayList<>();
    final List<Ad> ads = new ArrayList<>();
    final List<CostRecord> costs = new ArrayList<>();
    /** picture files named in the seed: name -> file beside the seed */
    final Map<String, File> seededFiles = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    private int uploadCounter = 0;
    private String filesBase = "/files/";

    // ---- seed -----------------------------------------------------------------------------

    static BackendStore load(File seed) throws IOException {
        String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        File dir = seed.getAbsoluteFile().getParentFile();
        BackendStore s = new BackendStore();
        for (JsonObject o : objects(root, "users")) {
            User u = new User();
            u.id = reqInt(o, "id", "users");
            u.login = reqStr(o, "name", "users");
            u.password = reqStr(o, "password", "users");
            u.status = normStatus(str(o, "status"));
            u.displayName = or(str(o, "displayName"), u.login);
            u.headImage = s.picture(str(o, "headImage"), dir);
            u.balance = lng(o, "balance", 0);
            s.users.add(u);
        }
        for (JsonObject o : objects(root, "messages")) {
            Message m = new Message();
            m.id = reqInt(o, "id", "messages");
            m.userId = reqInt(o, "userid", "messages");
            m.title = or(str(o, "title"), "");
            m.content = or(str(o, "content"), "");
            m.createdate = resolveDate(or(str(o, "createdate"), "today"));
            m.phone = or(str(o, "phone"), "");
            m.mobile = or(str(o, "mobile"), "");
            m.source = or(str(o, "source"), "");
            m.username = or(str(o, "username"), "");
            m.state = "1".equals(str(o, "state")) ? "1" : "0";
            s.messages.add(m);
        }
        for (JsonObject o : objects(root, "productCategories")) s.categories.add(named(o, "productCategories"));
        for (JsonObject o : objects(root, "products")) {
            Product p = new Product();
            p.id = reqInt(o, "id", "products");
            p.name = reqStr(o, "name", "products");
            p.categoryId = reqInt(o, "categoryId", "products");
            p.pic = s.picture(str(o, "pic"), dir);
            s.products.add(p);
        }
        for (JsonObject o : objects(root, "industries")) s.industries.add(named(o, "industries"));
        for (JsonObject o : objects(root, "sites")) {
            Site t = new Site();
            t.id = reqInt(o, "id", "sites");
            t.name = reqStr(o, "name", "sites");
            t.industryId = reqInt(o, "industryId", "sites");
            t.dailyVolume = lng(o, "dailyVolume", 0);
            t.cost = (int) lng(o, "cost", 0);
            if (o.has("productCategories") && o.get("productCategories").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("productCategories")) t.categories.add(e.getAsInt());
            }
            t.displaytime = or(str(o, "displaytime"), "00:00-24:00");
            t.displaynum = or(str(o, "displaynum"), String.valueOf(t.dailyVolume));
            t.issuetime = or(str(o, "issuetime"), "-1");
            t.channels = channels(o, defaultChannels());
            s.sites.add(t);
        }
        for (JsonObject o : objects(root, "ads")) {
            Ad a = new Ad();
            a.id = reqInt(o, "id", "ads");
            a.userId = reqInt(o, "userid", "ads");
            a.title = reqStr(o, "title", "ads");
            a.productId = (int) lng(o, "productId", 0);
            a.productName = str(o, "productName");
            a.remark = or(str(o, "remark"), "");
            a.pic = s.picture(str(o, "pic"), dir);
            a.secondPic = s.picture(str(o, "secondPic"), dir);
            a.auto = bool(o, "isautoissue");
            a.issuedate = resolveDate(or(str(o, "issuedate"), "today"));
            a.pv = lng(o, "pv", 0);
            for (JsonObject po : objects(o, "sites")) {
                int siteId = reqInt(po, "siteId", "ads[].sites");
                Site site = s.site(siteId);
                if (site == null) throw new IllegalArgumentException("ad " + a.id + ": unknown site " + siteId);
                Placement p = s.newPlacement(site);
                p.displaytime = or(str(po, "displaytime"), p.displaytime);
                p.displaynum = or(str(po, "displaynum"), p.displaynum);
                p.issuetime = or(str(po, "issuetime"), p.issuetime);
                p.issues = (int) lng(po, "issues", 1);
                p.channels = channels(po, p.channels);
                a.placements.add(p);
            }
            s.ads.add(a);
        }
        int nextCostId = 1;
        for (JsonObject o : objects(root, "costRecords")) {
            CostRecord c = new CostRecord();
            c.adId = reqInt(o, "adId", "costRecords");
            c.siteId = reqInt(o, "siteId", "costRecords");
            if (s.ad(c.adId) == null) throw new IllegalArgumentException("cost record: unknown ad " + c.adId);
            Site site = s.site(c.siteId);
            if (site == null) throw new IllegalArgumentException("cost record: unknown site " + c.siteId);
            c.cost = lng(o, "cost", site.cost);
            c.date = resolveDate(reqStr(o, "date", "costRecords"));
            c.id = (int) lng(o, "id", 0);
            s.costs.add(c);
        }
        for (CostRecord c : s.costs) nextCostId = Math.max(nextCostId, c.id + 1);
        for (CostRecord c : s.costs) if (c.id == 0) c.id = nextCostId++;
        return s;
    }

    void setFilesBase(String base) {
        this.filesBase = base;
    }

    private String picture(String name, File dir) {
        if (name == null || name.isEmpty()) return null;
        if (!isAbsoluteUrl(name)) {
            File f = new File(dir, name);
            if (!f.isFile()) System.err.println("backend: seed names a missing picture: " + f);
            seededFiles.put(name, f);
        }
        return name;
    }

    private static boolean isAbsoluteUrl(String s) {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    String url(String picture) {
        if (picture == null || picture.isEmpty()) return "";
        if (isAbsoluteUrl(picture)) return picture;
        StringBuilder sb = new StringBuilder(filesBase);
        String[] segments = picture.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) sb.append('/');
            sb.append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String normStatus(String s) {
        String k = s == null ? "normal" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (k.equals("normal") || k.equals("closed") || k.equals("notenterprise")) return k;
        throw new IllegalArgumentException("user status must be normal, closed or notEnterprise: " + s);
    }

    private static List<String[]> defaultChannels() {
        List<String[]> l = new ArrayList<>();
        l.add(new String[]{"1", "PC"});
        l.add(new String[]{"2", "Mobile"});
        return l;
    }

    private static List<String[]> channels(JsonObject o, List<String[]> def) {
        if (!o.has("channels") || !o.get("channels").isJsonArray()) return new ArrayList<>(def);
        List<String[]> l = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            l.add(new String[]{or(str(c, "id"), ""), or(str(c, "name"), "")});
        }
        return l;
    }

    private static Named named(JsonObject o, String where) {
        Named n = new Named();
        n.id = reqInt(o, "id", where);
        n.name = reqStr(o, "name", where);
        return n;
    }

    private static final Pattern RELATIVE = Pattern.compile("today(?:\\s*([+-])\\s*(\\d+))?(\\s+.*)?");

    /** "yyyy-MM-dd[ time]" stays as written; "today", "today-3", "today+1" (optionally followed by a time) become absolute. */
    static String resolveDate(String s) {
        String t = s.trim();
        Matcher m = RELATIVE.matcher(t);
        if (m.matches()) {
            LocalDate d = LocalDate.now();
            if (m.group(1) != null) {
                long n = Long.parseLong(m.group(2));
                d = m.group(1).equals("-") ? d.minusDays(n) : d.plusDays(n);
            }
            return d + (m.group(3) == null ? "" : " " + m.group(3).trim());
        }
        if (datePart(t) == null) throw new IllegalArgumentException("not a date (yyyy-MM-dd or today-N): " + s);
        return t;
    }

    /** The date at the start of a "yyyy-MM-dd..." string (also "yyyy-M-d"), or null. */
    static LocalDate datePart(String s) {
        if (s == null) return null;
        Matcher m = Pattern.compile("^\\s*(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})").matcher(s);
        if (!m.find()) return null;
        try {
            return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- lookups --------------------------------------------------------------------------

    User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    Site site(int id) {
        for (Site t : sites) if (t.id == id) return t;
        return null;
    }

    Ad ad(int id) {
        for (Ad a : ads) if (a.id == id) return a;
        return null;
    }

    Product product(int id) {
        for (Product p : products) if (p.id == id) return p;
        return null;
    }

    private Named find(List<Named> l, int id) {
        for (Named n : l) if (n.id == id) return n;
        return null;
    }

    private Placement newPlacement(Site site) {
        Placement p = new Placement();
        p.siteId = site.id;
        p.displaytime = site.displaytime;
        p.displaynum = site.displaynum;
        p.issuetime = site.issuetime;
        p.issues = 0;
        p.channels = new ArrayList<>(site.channels);
        return p;
    }

    // ---- login ----------------------------------------------------------------------------

    synchronized Map<String, Object> login(Map<String, String> f) {
        String name = f.get("name"), pwd = f.get("pwd");
        if (name == null || pwd == null || name.trim().isEmpty() || pwd.isEmpty()) return code(-1);
        for (User u : users) {
            if (u.login.equals(name.trim()) && u.password.equals(pwd)) {
                if (u.status.equals("closed")) return code(1);
                if (u.status.equals("notenterprise")) return code(3);
                Map<String, Object> r = map("userid", String.valueOf(u.id), "username", u.displayName,
                        "headimage", url(u.headImage));
                return map("code", 2, "result", r);
            }
        }
        return code(0);
    }

    // ---- MessageService.ashx --------------------------------------------------------------

    synchronized Map<String, Object> messageService(Map<String, String> f) {
        int type = toInt(f.get("type"), -1);
        int userId = toInt(f.get("userid"), -1);
        switch (type) {
            case 1: {
                List<Message> mine = new ArrayList<>();
                for (Message m : messages) if (m.userId == userId) mine.add(m);
                mine.sort(Comparator.comparing((Message m) -> m.createdate).thenComparingInt(m -> m.id).reversed());
                int index = toInt(f.containsKey("Index") ? f.get("Index") : f.get("pageindex"), 0);
                List<Object> items = new ArrayList<>();
                for (Message m : page(mine, index, toInt(f.get("rows"), 15))) {
                    items.add(map("id", String.valueOf(m.id), "title", m.title, "content", m.content,
                            "createdate", m.createdate, "phone", m.phone, "mobile", m.mobile,
                            "source", m.source, "username", m.username, "state", m.state));
                }
                return map("item1", mine.size(), "item2", items);
            }
            case 2: {
                String state = "0".equals(trim(f.get("state"))) ? "0" : "1";
                int n = 0;
                Set<Integer> ids = idSet(f.get("ids"));
                for (Message m : messages) {
                    if (m.userId == userId && ids.contains(m.id)) {
                        m.state = state;
                        n++;
                    }
                }
                return code(n > 0 ? 1 : 0);
            }
            case 3: {
                Set<Integer> ids = idSet(f.get("ids"));
                boolean removed = messages.removeIf(m -> m.userId == userId && ids.contains(m.id));
                return code(removed ? 1 : 0);
            }
            case 4: {
                int unread = 0;
                for (Message m : messages) if (m.userId == userId && "0".equals(m.state)) unread++;
                return code(unread);
            }
            default:
                return code(0);
        }
    }

    // ---- AppService.ashx ------------------------------------------------------------------

    synchronized Map<String, Object> appService(Map<String, String> f, FormParser.Part file) {
        JsonObject c;
        try {
            c = JsonParser.parseString(or(f.get("content"), "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return map("code", "0");
        }
        int type = (int) lng(c, "type", -1);
        int userId = (int) lng(c, "userid", -1);
        switch (type) {
            case 1: return publish(c);
            case 2: return publishAgain((int) lng(c, "infoid", -1));
            case 4: return setAuto(str(c, "infoids"), (int) lng(c, "isautoissue", 0));
            case 5: return upload(file);
            case 19: return sites(c);
            case 32: return adSites(c);
            case 33: return adSiteCosts(c);
            case 34: return spendingRecords(c, userId);
            case 36: return adList(c, userId);
            case 37: return spendingSummary(userId);
            case 38: return home(userId);
            case 300: return productList(c);
            case 301: {
                List<Object> l = new ArrayList<>();
                for (Named n : categories) l.add(map("item1", String.valueOf(n.id), "item2", n.name));
                return map("item1", l);
            }
            default:
                return map("code", "0");
        }
    }

    private Map<String, Object> home(int userId) {
        User u = user(userId);
        int adCount = 0;
        long pubs = 0;
        Set<Integer> siteIds = new LinkedHashSet<>();
        for (Ad a : ads) {
            if (a.userId != userId) continue;
            adCount++;
            for (Placement p : a.placements) {
                siteIds.add(p.siteId);
                pubs += p.issues;
            }
        }
        return map("item1", String.valueOf(adCount), "item2", String.valueOf(u == null ? 0 : u.balance),
                "item3", String.valueOf(siteIds.size()), "item4", String.valueOf(pubs));
    }

    private List<Ad> adsOf(int userId) {
        List<Ad> l = new ArrayList<>();
        for (Ad a : ads) if (a.userId == userId) l.add(a);
        l.sort(Comparator.comparing((Ad a) -> a.issuedate).thenComparingInt(a -> a.id).reversed());
        return l;
    }

    private Map<String, Object> adList(JsonObject c, int userId) {
        String title = str(c, "title");
        List<Ad> l = new ArrayList<>();
        for (Ad a : adsOf(userId)) if (contains(a.title, title)) l.add(a);
        List<Object> items = new ArrayList<>();
        for (Ad a : page(l, (int) lng(c, "pageindex", 0), (int) lng(c, "rows", 15))) {
            Product p = product(a.productId);
            long issues = 0;
            for (Placement pl : a.placements) issues += pl.issues;
            String productName = a.productName != null && !a.productName.isEmpty() ? a.productName
                    : p != null ? p.name : "";
            String productUrl = p != null && p.pic != null ? url(p.pic) : url(a.pic);
            items.add(map("id", String.valueOf(a.id), "title", a.title, "productid", String.valueOf(a.productId),
                    "productname", productName, "producturl", productUrl, "isautoissue", a.auto ? "1" : "0",
                    "issuedate", a.issuedate, "pv", String.valueOf(a.pv),
                    "totalcost", String.valueOf(costSum(a.id, -1)), "totalissue", String.valueOf(issues),
                    "totalunions", String.valueOf(a.placements.size())));
        }
        return map("item1", String.valueOf(l.size()), "item2", items);
    }

    private long costSum(int adId, int siteId) {
        long sum = 0;
        for (CostRecord r : costs) if (r.adId == adId && (siteId < 0 || r.siteId == siteId)) sum += r.cost;
        return sum;
    }

    private Map<String, Object> setAuto(String infoids, int flag) {
        int n = 0;
        for (int id : idSet(infoids)) {
            Ad a = ad(id);
            if (a != null) {
                a.auto = flag == 1;
                n++;
            }
        }
        return map("code", n > 0 ? "1" : "0");
    }

    private Map<String, Object> adSites(JsonObject c) {
        Ad a = ad((int) lng(c, "infoid", -1));
        if (a == null) return map("code", "0", "item1", 0, "item2", new ArrayList<>());
        List<Object> items = new ArrayList<>();
        for (Placement p : page(a.placements, (int) lng(c, "pageindex", 0), (int) lng(c, "rows", 15))) {
            Site t = site(p.siteId);
            List<Object> ch = new ArrayList<>();
            for (String[] x : p.channels) ch.add(map("item1", x[0], "item2", x[1]));
            items.add(map("unionid", String.valueOf(p.siteId), "infoid", String.valueOf(a.id),
                    "unionname", t == null ? "" : t.name, "displaytime", p.displaytime,
                    "issues", String.valueOf(p.issues), "cost", String.valueOf(t == null ? 0 : t.cost),
                    "costs", String.valueOf(costSum(a.id, p.siteId)), "displaynum", p.displaynum,
                    "issuetime", p.issuetime, "channels", ch));
        }
        return map("code", "1", "item1", a.placements.size(), "item2", items);
    }

    private List<CostRecord> newestFirst(List<CostRecord> l) {
        l.sort(Comparator.comparing((CostRecord r) -> r.date).thenComparingInt(r -> r.id).reversed());
        return l;
    }

    private Map<String, Object> adSiteCosts(JsonObject c) {
        int adId = (int) lng(c, "infoid", -1), siteId = (int) lng(c, "unionid", -1);
        List<CostRecord> l = new ArrayList<>();
        for (CostRecord r : costs) if (r.adId == adId && r.siteId == siteId) l.add(r);
        List<Object> items = new ArrayList<>();
        for (CostRecord r : page(newestFirst(l), (int) lng(c, "pageindex", 0), (int) lng(c, "rows", 15))) {
            items.add(map("cost", String.valueOf(r.cost), "issuetime", r.date));
        }
        return map("code", "1", "item1", l.size(), "item2", items);
    }

    private List<CostRecord> costsOf(int userId) {
        List<CostRecord> l = new ArrayList<>();
        for (CostRecord r : costs) {
            Ad a = ad(r.adId);
            if (a != null && a.userId == userId) l.add(r);
        }
        return l;
    }

    private Map<String, Object> spendingSummary(int userId) {
        LocalDate today = LocalDate.now();
        LocalDate week = today.minusWeeks(1), month = today.minusMonths(1), three = today.minusMonths(3);
        long todaySum = 0, weekSum = 0, monthSum = 0, threeMonthSum = 0, all = 0;
        for (CostRecord r : costsOf(userId)) {
            LocalDate d = datePart(r.date);
            all += r.cost;
            if (d == null || d.isAfter(today)) continue;
            if (d.equals(today)) todaySum += r.cost;
            if (!d.isBefore(week)) weekSum += r.cost;
            if (!d.isBefore(month)) monthSum += r.cost;
            if (!d.isBefore(three)) threeMonthSum += r.cost;
        }
        return map("item1", String.valueOf(todaySum), "item2", String.valueOf(weekSum),
                "item3", String.valueOf(monthSum), "item4", String.valueOf(threeMonthSum),
                "item5", String.valueOf(all));
    }

    private Map<String, Object> spendingRecords(JsonObject c, int userId) {
        LocalDate from = datePart(str(c, "startdate")), to = datePart(str(c, "endDate"));
        String keyword = str(c, "title");
        List<CostRecord> l = new ArrayList<>();
        for (CostRecord r : costsOf(userId)) {
            LocalDate d = datePart(r.date);
            if (d == null || (from != null && d.isBefore(from)) || (to != null && d.isAfter(to))) continue;
            if (!contains(ad(r.adId).title, keyword)) continue;
            l.add(r);
        }
        List<Object> items = new ArrayList<>();
        for (CostRecord r : page(newestFirst(l), (int) lng(c, "pageindex", 0), (int) lng(c, "rows", 15))) {
            Site t = site(r.siteId);
            items.add(map("id", String.valueOf(r.id), "cost", String.valueOf(r.cost), "issuedate", r.date,
                    "keyword", ad(r.adId).title, "unionid", String.valueOf(r.siteId),
                    "unionname", t == null ? "" : t.name));
        }
        return map("item1", String.valueOf(l.size()), "item2", items);
    }

    private Map<String, Object> sites(JsonObject c) {
        int productCategory = (int) lng(c, "productCategory", 0);
        String industry = trim(str(c, "categoryId"));
        String title = str(c, "title");
        String unionIds = trim(str(c, "unionIds"));
        Set<Integer> only = unionIds == null || unionIds.isEmpty() ? null : idSet(unionIds);
        List<Object> siteItems = new ArrayList<>();
        Set<Integer> industryIds = new LinkedHashSet<>();
        for (Site t : sites) {
            if (productCategory > 0 && !t.categories.isEmpty() && !t.categories.contains(productCategory)) continue;
            if (industry != null && !industry.isEmpty() && !industry.equals(String.valueOf(t.industryId))) continue;
            if (!contains(t.name, title)) continue;
            if (only != null && !only.contains(t.id)) continue;
            industryIds.add(t.industryId);
            siteItems.add(map("item1", String.valueOf(t.id), "item2", t.name, "item3", String.valueOf(t.industryId),
                    "item4", String.valueOf(t.dailyVolume), "item5", t.cost));
        }
        List<Object> industryItems = new ArrayList<>();
        for (Named n : industries) {
            if (industryIds.remove(n.id)) industryItems.add(map("item1", String.valueOf(n.id), "item2", n.name));
        }
        for (int id : industryIds) industryItems.add(map("item1", String.valueOf(id), "item2", ""));
        return map("item1", industryItems, "item2", siteItems);
    }

    private Map<String, Object> productList(JsonObject c) {
        String cat = trim(str(c, "categoryid"));
        String title = str(c, "title");
        List<Product> l = new ArrayList<>();
        for (Product p : products) {
            if (cat != null && !cat.isEmpty() && !cat.equals("-1") && !cat.equals(String.valueOf(p.categoryId))) continue;
            if (!contains(p.name, title)) continue;
            l.add(p);
        }
        List<Object> items = new ArrayList<>();
        for (Product p : page(l, (int) lng(c, "pageindex", 0), (int) lng(c, "rows", 15))) {
            Named n = find(categories, p.categoryId);
            items.add(map("id", String.valueOf(p.id), "pic", url(p.pic), "productname", p.name,
                    "categoryid", String.valueOf(p.categoryId), "categoryname", n == null ? "" : n.name));
        }
        return map("item1", l.size(), "item2", items);
    }

    private Map<String, Object> upload(FormParser.Part file) {
        if (file == null || file.data.length == 0) return map("code", 0);
        if (file.data.length > MAX_UPLOAD) return map("code", 1001);
        String[] kind = imageKind(file);
        String name = "upload-" + (++uploadCounter) + "." + kind[0];
        uploads.put(name, new Upload(file.data, kind[1]));
        return map("code", 1, "message", "", "value", url(name));
    }

    /** {extension, content type} from the bytes, else from the file name or part type. */
    private static String[] imageKind(FormParser.Part file) {
        byte[] b = file.data;
        if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return new String[]{"png", "image/png"};
        if (b.length >= 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF) return new String[]{"jpg", "image/jpeg"};
        if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return new String[]{"gif", "image/gif"};
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return new String[]{"webp", "image/webp"};
        if (b.length >= 2 && b[0] == 'B' && b[1] == 'M') return new String[]{"bmp", "image/bmp"};
        String fn = file.filename == null ? "" : file.filename.toLowerCase(Locale.ROOT);
        int dot = fn.lastIndexOf('.');
        String ext = dot >= 0 ? fn.substring(dot + 1).replaceAll("[^a-z0-9]", "") : "";
        String type = contentTypeFor("x." + ext);
        if (!ext.isEmpty() && !type.equals("application/octet-stream")) return new String[]{ext, type};
        return new String[]{"bin", "application/octet-stream"};
    }

    static String contentTypeFor(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".bmp")) return "image/bmp";
        if (n.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    /** Bytes and type of a served picture, or null. */
    synchronized Upload file(String name) {
        Upload u = uploads.get(name);
        if (u != null) return u;
        File f = seededFiles.get(name);
        if (f == null || !f.isFile()) return null;
        try {
            return new Upload(Files.readAllBytes(f.toPath()), contentTypeFor(name));
        } catch (IOException e) {
            return null;
        }
    }

    private Map<String, Object> publish(JsonObject c) {
        JsonObject info = c.has("info") && c.get("info").isJsonObject() ? c.getAsJsonObject("info") : new JsonObject();
        User u = user((int) lng(info, "userid", -1));
        List<Site> chosen = new ArrayList<>();
        for (int id : idSet(str(c, "unionids"))) {
            Site t = site(id);
            if (t != null) chosen.add(t);
        }
        long total = 0;
        for (Site t : chosen) total += t.cost;
        if (u == null || chosen.isEmpty() || u.balance < total * 100) return map("result", new ArrayList<>());
        u.balance -= total * 100;
        Ad a = new Ad();
        a.id = 1;
        for (Ad x : ads) a.id = Math.max(a.id, x.id + 1);
        a.userId = u.id;
        a.productId = (int) lng(info, "productid", 0);
        a.productName = str(info, "productName");
        a.title = or(str(info, "Name"), or(str(info, "title"), ""));
        a.remark = or(str(info, "remark"), "");
        a.pic = str(info, "Pic");
        a.secondPic = str(info, "secondPic");
        a.auto = lng(c, "isautoissue", 0) == 1;
        a.issuedate = LocalDate.now().toString();
        ads.add(a);
        List<Object> result = new ArrayList<>();
        for (Site t : chosen) {
            Placement p = newPlacement(t);
            p.issues = 1;
            a.placements.add(p);
            addCost(a.id, t);
            result.add(map("item1", String.valueOf(t.id), "item2", p.displaytime, "item3", t.name, "item4", new ArrayList<>()));
        }
        return map("result", result);
    }

    private Map<String, Object> publishAgain(int adId) {
        Ad a = ad(adId);
        if (a == null) return map("item1", "0", "item2", "106");
        User owner = user(a.userId);
        long total = 0;
        for (Placement p : a.placements) {
            Site t = site(p.siteId);
            total += t == null ? 0 : t.cost;
        }
        if (owner == null || owner.balance < total * 100) return map("item1", "0", "item2", "105");
        owner.balance -= total * 100;
        List<Object> result = new ArrayList<>();
        for (Placement p : a.placements) {
            Site t = site(p.siteId);
            p.issues++;
            if (t != null) addCost(a.id, t);
            result.add(map("item1", String.valueOf(p.siteId), "item2", p.displaytime, "item3",
                    t == null ? "" : t.name, "item4", new ArrayList<>()));
        }
        return map("item1", "1", "item3", result);
    }

    private void addCost(int adId, Site t) {
        CostRecord r = new CostRecord();
        r.id = 1;
        for (CostRecord x : costs) r.id = Math.max(r.id, x.id + 1);
        r.adId = adId;
        r.siteId = t.id;
        r.cost = t.cost;
        r.date = LocalDate.now().toString();
        costs.add(r);
    }

    // ---- test accessors -------------------------------------------------------------------

    synchronized Long balance(int userId) {
        User u = user(userId);
        return u == null ? null : u.balance;
    }

    synchronized String messageState(int id) {
        for (Message m : messages) if (m.id == id) return m.state;
        return null;
    }

    synchronized Boolean autoIssue(int adId) {
        Ad a = ad(adId);
        return a == null ? null : a.auto;
    }

    synchronized int issues(int adId, int siteId) {
        Ad a = ad(adId);
        if (a == null) return -1;
        for (Placement p : a.placements) if (p.siteId == siteId) return p.issues;
        return -1;
    }

    // ---- helpers --------------------------------------------------------------------------

    static <T> List<T> page(List<T> all, int index, int rows) {
        if (rows <= 0) rows = 15;
        long from = (long) index * rows;
        if (index < 0 || from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + rows)));
    }

    private static boolean contains(String text, String needle) {
        if (needle == null || needle.trim().isEmpty()) return true;
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle.trim().toLowerCase(Locale.ROOT));
    }

    static Set<Integer> idSet(String ids) {
        Set<Integer> s = new LinkedHashSet<>();
        if (ids == null) return s;
        for (String p : ids.split(",")) {
            int v = toInt(p, Integer.MIN_VALUE);
            if (v != Integer.MIN_VALUE) s.add(v);
        }
        return s;
    }

    static int toInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String or(String s, String def) {
        return s == null ? def : s;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> code(int c) {
        return map("code", c);
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> l = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (JsonElement e : a) l.add(e.getAsJsonObject());
        }
        return l;
    }

    /** A value as text (numbers and strings alike); null when absent or JSON null. */
    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A whole number given as a JSON number or numeric string (true/false count as 1/0). */
    static long lng(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        try {
            return new java.math.BigDecimal(e.getAsString().trim()).longValue();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        return lng(o, k, 0) == 1;
    }

    private static String reqStr(JsonObject o, String k, String where) {
        String s = str(o, k);
        if (s == null) throw new IllegalArgumentException(where + ": missing \"" + k + "\" in " + o);
        return s;
    }

    private static int reqInt(JsonObject o, String k, String where) {
        long v = lng(o, k, Long.MIN_VALUE);
        if (v == Long.MIN_VALUE) throw new IllegalArgumentException(where + ": missing or non-numeric \"" + k + "\" in " + o);
        return (int) v;
    }
}
