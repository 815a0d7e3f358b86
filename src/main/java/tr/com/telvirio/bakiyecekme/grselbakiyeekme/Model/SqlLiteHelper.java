/*
 * Keeps the app's local SQLite data in five tables: queued offline card movements, timed transport
 * lists with their per-day hours, user login state and a device record. Each public method gets
 * the database through getWritableDatabase, runs one kind of insert, query, update or delete, and
 * maps rows to or from the entity objects. Most writes and two of the reads are wrapped in
 * try/catch blocks that only log, so callers then see a silent no-op or an empty, default or null
 * result instead of an exception. Timed transport lists are written in two steps: one row per list
 * in sulBilgileri, then its hours in sulSaatBilgileri, the two joined only by the list name text.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CevrimDisiKartHareketi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CihazBilgileri;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.SaatliUlasimListesi;

/**
 * SQLiteOpenHelper subclass whose schema comes from onCreate and is rebuilt from scratch on any
 * version change; its own fields are all static constants, so the only state between calls is the
 * database the base class caches.
 */
public class SqlLiteHelper extends SQLiteOpenHelper {

    //Veritabanı Adı
    private static final String DATABASE_NAME = "bakiyeCekmeDB";
    //Veritabanı Versiyon
    private static final int DATABASE_VERSION = 3;


    /**
     * Table names used both by the CREATE statements and by every query; since onCreate runs only
     * for a new database file, a schema change reaches existing installs only after
     * DATABASE_VERSION is raised.
     */
    private static final String TABLE_CEVRIM_DISI_BAKIYELER = "cDisiBakiyeler";
    private static final String TABLE_SUL_BILGILERI = "sulBilgileri";
    private static final String TABLE_SUL_SAATLERI = "sulSaatBilgileri";
    private static final String TABLE_KULLANICI_BILGILERI = "kulaniciBilgileri";
    private static final String TABLE_CIHAZ_BILGILERI = "cihazBilgileri";

    /**
     * Login-state column name; it must equal the literal oturum_durumu in the CREATE statement,
     * because onCreate spells the column out while the queries and updates use this constant.
     * Values written are 1 for logged in and 0 for logged out.
     */
    private static final String COLUMN_NAME_KB_OB = "oturum_durumu";

    /**
     * No CursorFactory is given, so default cursors are used; the database is not opened here but
     * on the first getWritableDatabase call, which is when onCreate or onUpgrade runs.
     */
    public SqlLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }



    /*
    * Veri tabanı ilk oluşturulduğunda yapılacak işlemler
    * Gerekli tablolar oluşturulur
    * */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // id INTEGER PRIMARY KEY makes id an alias of SQLite's rowid, so inserts that leave it out
        // get a number assigned; every other column is TEXT, so dates and times are kept as
        // whatever strings the entity holds.
        String CREATE_TABLE_BAKIYE_CDISI = "CREATE TABLE " + TABLE_CEVRIM_DISI_BAKIYELER + "(" +
                "id INTEGER PRIMARY KEY, " +
                "kart_num TEXT, " +
                "saatli_ulasim_listesi TEXT, " +
                "islem_xy TEXT, " +
                "plaka TEXT, " +
                "hareket_tarihi TEXT, " +
                "hareket_saati TEXT, " +
                "cekme_zamani TEXT " +
                ")";
        Log.d("SqlLiteDBHelper","SQL : "+CREATE_TABLE_BAKIYE_CDISI);
        // execSQL takes one statement per call, so the five tables are created by five separate
        // calls in turn.
        db.execSQL(CREATE_TABLE_BAKIYE_CDISI);

        // One row per timed transport list with its institution (kurum) and name; kurumListesi and
        // kurumaBagliSUListesi read from here.
        String CREATE_TABLE_SUL =
                "CREATE TABLE " + TABLE_SUL_BILGILERI + "(" +
                        "id INTEGER PRIMARY KEY, " +
                        "kurum TEXT, " +
                        "saatli_ulasim_listesi TEXT" +
                        ")";
        Log.d("SqlLiteDBHelper","SQL : "+CREATE_TABLE_SUL);
        db.execSQL(CREATE_TABLE_SUL);

        // Hour rows per list and day; the list is identified by its name text, not by the id in
        // sulBilgileri, so two lists with the same name share one set of hours.
        String CREATE_TABLE_SUL_SAATLERI =
                "CREATE TABLE " + TABLE_SUL_SAATLERI + "(" +
                        "id INTEGER PRIMARY KEY, " +
                        "saatli_ulasim_listesi TEXT, " +
                        "gun TEXT, " +
                        "saat TEXT " +
                        ")";

        Log.d("SqlLiteDBHelper","SQL : "+CREATE_TABLE_SUL_SAATLERI);
        db.execSQL(CREATE_TABLE_SUL_SAATLERI);

        // oturum_durumu is 1 while a user is logged in and 0 after logout;
        // oturumuAcikKullaniciBilgisi and updateKullaniciOturumu both select on it.
        String CREATE_TABLE_KULLANICI__BILG =
                "CREATE TABLE " + TABLE_KULLANICI_BILGILERI + "(" +
                        "id INTEGER PRIMARY KEY, " +
                        "kullanici_adi TEXT, " +
                        "sifre TEXT, " +
                        "oturum_durumu INTEGER, " +
                        "kayit_tarihi TEXT, " +
                        "guncelleme_tarihi TEXT " +
                        ")";

        Log.d("SqlLiteDBHelper","SQL : "+CREATE_TABLE_KULLANICI__BILG);
        db.execSQL(CREATE_TABLE_KULLANICI__BILG);

        // Device row; cihazBilgisi reads only the first row returned and updateCihazBilgisi
        // matches rows by iccid_numarasi.
        String CREATE_TABLE_CIHAZ_BILG =
                "CREATE TABLE " + TABLE_CIHAZ_BILGILERI + "(" +
                        "id INTEGER PRIMARY KEY, " +
                        "plaka TEXT, " +
                        "cihaz_adi TEXT, " +
                        "cihaz_kurum_numarasi TEXT, " +
                        "cihaz_numarasi TEXT, " +
                        "iccid_numarasi TEXT, " +
                        "kayit_tarihi TEXT, " +
                        "guncelleme_tarihi TEXT " +
                        ")";

        Log.d("SqlLiteDBHelper","SQL : "+CREATE_TABLE_CIHAZ_BILG);
        db.execSQL(CREATE_TABLE_CIHAZ_BILG);
    }

    /*
    * Veritabanı yükseltildiğinde yapılacak işlemler
    * Eski tablolar drop edilir yenilerin oluşturulması saglanır
    * */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion and newVersion are, so an install at version
        // 2 moving to version 3 loses all queued card movements, lists, user and device rows
        // before empty tables are rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CEVRIM_DISI_BAKIYELER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUL_BILGILERI);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUL_SAATLERI);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_KULLANICI_BILGILERI);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CIHAZ_BILGILERI);

        // Reusing onCreate keeps one schema definition for both new and upgraded installs.
        onCreate(db);
    }


    //region CEVRIMDISI BAKIYE CEKME
    /*
    * İşlemler listesine yeni bir işlem eklenir.
    * */
    public void insertCDisiBakiyeCekme(CevrimDisiKartHareketi cevrimDisiKartHareketi) {
        // Any exception, including one from a null argument, is caught and only logged, so the
        // caller cannot tell whether the row was stored; db.insert also reports an SQL failure by
        // returning -1 rather than throwing, and that value is not read.
        try{

            SQLiteDatabase db = getWritableDatabase();


            // Keys must equal the column names in CREATE_TABLE_BAKIYE_CDISI; id is left out so
            // SQLite assigns it.
            ContentValues cDisiKartHContent = new ContentValues();
            cDisiKartHContent.put("kart_num", cevrimDisiKartHareketi.getKartId());
            cDisiKartHContent.put("saatli_ulasim_listesi", cevrimDisiKartHareketi.getSul());
            cDisiKartHContent.put("islem_xy", cevrimDisiKartHareketi.getIslemXY());
            cDisiKartHContent.put("plaka", cevrimDisiKartHareketi.getPlaka());
            cDisiKartHContent.put("hareket_tarihi", cevrimDisiKartHareketi.getHareketTarihi());
            cDisiKartHContent.put("hareket_saati", cevrimDisiKartHareketi.getHareketSaati());
            cDisiKartHContent.put("cekme_zamani", cevrimDisiKartHareketi.getCekmeZamani());

            db.insert(TABLE_CEVRIM_DISI_BAKIYELER, null, cDisiKartHContent);
            // Closing the helper's cached database means the next getWritableDatabase call reopens
            // it.
            db.close();
        }catch (Exception e)
        {
            Log.i("Sql Hatası",e.toString());
        }
    }

    /*
    * DB deki tüm işlemler listesini verir.
    * */
    public List<CevrimDisiKartHareketi> tumCDisiBakiyeCekmeLitesi() {
        // The result is null only when an exception was caught and an empty list when the table
        // has no rows, so callers must handle both.
        List<CevrimDisiKartHareketi> cDisiBakiyeCekmeListesiLst = null;
        try{
            cDisiBakiyeCekmeListesiLst = new ArrayList<CevrimDisiKartHareketi>();

            SQLiteDatabase db = getWritableDatabase();

            // Selection, grouping and ordering are all null, so every row is returned in whatever
            // order SQLite scans the table.
            Cursor cursor = db.query(TABLE_CEVRIM_DISI_BAKIYELER,
                    new String[] { "id", "kart_num", "saatli_ulasim_listesi", "islem_xy", "plaka",
                            "hareket_tarihi", "hareket_saati", "cekme_zamani"},
                    null, null, null, null, null);

            // Columns are found by name, so the projection order above can change freely; id is
            // selected but not copied into the entity.
            while (cursor.moveToNext()) {
                CevrimDisiKartHareketi cevrimDisiKartHareketi = new CevrimDisiKartHareketi();
                cevrimDisiKartHareketi.setKartId(cursor.getString(cursor.getColumnIndex("kart_num")));
                cevrimDisiKartHareketi.setSul(cursor.getString(cursor.getColumnIndex("saatli_ulasim_listesi")));
                cevrimDisiKartHareketi.setIslemXY(cursor.getString(cursor.getColumnIndex("islem_xy")));
                cevrimDisiKartHareketi.setPlaka(cursor.getString(cursor.getColumnIndex("plaka")));
                cevrimDisiKartHareketi.setHareketTarihi(cursor.getString(cursor.getColumnIndex("hareket_tarihi")));
                cevrimDisiKartHareketi.setHareketSaati(cursor.getString(cursor.getColumnIndex("hareket_saati")));
                cevrimDisiKartHareketi.setCekmeZamani(cursor.getString(cursor.getColumnIndex("cekme_zamani")));

                cDisiBakiyeCekmeListesiLst.add(cevrimDisiKartHareketi);
            }
            cursor.close();
        }catch (Exception e)
        {
            Log.i("Sql Hatası",e.toString());
            // Replaces any partly filled list with null so a failure is not taken for a shorter
            // result.
            cDisiBakiyeCekmeListesiLst = null;
        }
        return cDisiBakiyeCekmeListesiLst;
    }

    /*
    * İşlemler listesi temizlenir
    * */
    public void cDisiBakiyeCekmeListesiTemizle()
    {
        // Deletes every row with no where clause and no try/catch, so an SQL error here reaches
        // the caller, unlike in insertCDisiBakiyeCekme.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CEVRIM_DISI_BAKIYELER, null, null);
        db.close();
    }
    //endregion

    //region SAATLI ÜLAŞIM LİSTESİ İŞLEMLERİ
    /*
    * Saatli ulaşım listesini ekler
    * gelen kurum saatli ulaşım listesini alır.
    * sonra alınan sul nin altında hareket saatlerinin bilgisini ekler
    * */
    public void insertHareketBilgileri(List<SaatliUlasimListesi> saatliUlasimListesis)
    {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // One database handle serves the whole batch and is passed to
            // insertHareketSaatBilgileri, which does not close it; it is closed once after the
            // loop. No transaction surrounds the loop, so an exception part way leaves the lists
            // and hours written before it in place.
            for (int i = 0; i < saatliUlasimListesis.size(); i++) {
                SaatliUlasimListesi saatliUlasimListesi = saatliUlasimListesis.get(i);

                ContentValues sulBilgileri = new ContentValues();
                sulBilgileri.put("kurum", saatliUlasimListesi.getKurum());
                sulBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());

                // The parent row goes in before its hours; the two tables are linked only by the
                // list name written into both.
                db.insert(TABLE_SUL_BILGILERI, null, sulBilgileri);

                insertHareketSaatBilgileri(saatliUlasimListesi, db);
            }
            db.close();
        }catch (Exception e)
        {
            Log.i("Sql Hatası",e.toString());
        }
    }

    /*
     * SUL altındaki hareket saatleri ile gunlerini ekler
     * */
    private void insertHareketSaatBilgileri(SaatliUlasimListesi saatliUlasimListesi, SQLiteDatabase db)
    {
        // Seven loops, one per weekday list of the entity, each write one row per hour with a
        // fixed day label in gun; two Monday hours and one Friday hour give three rows, two
        // labelled Pazartesi and one Cuma. These labels are the values sulaBagliSaatListesi must
        // be given as gun, and each weekday getter must return a non-null list because size() is
        // called on it.
        for (int i = 0; i < saatliUlasimListesi.getPtesiSaatler().size(); i++) {
            ContentValues sulSaatBilgileri = new ContentValues();
            sulSaatBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());
            sulSaatBilgileri.put("gun", "Pazartesi");
            sulSaatBilgileri.put("saat", saatliUlasimListesi.getPtesiSaatler().get(i));

            db.insert(TABLE_SUL_SAATLERI, null, sulSaatBilgileri);
        }
        for (int i = 0; i < saatliUlasimListesi.getSaliSaatler().size(); i++) {
            ContentValues sulSaatBilgileri = new ContentValues();
            sulSaatBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());
            sulSaatBilgileri.put("gun", "Salı");
            sulSaatBilgileri.put("saat", saatliUlasimListesi.getSaliSaatler().get(i));

            db.insert(TABLE_SUL_SAATLERI, null, sulSaatBilgileri);
        }

        for (int i = 0; i < saatliUlasimListesi.getCarsambaSaatler().size(); i++) {
            ContentValues sulSaatBilgileri = new ContentValues();
            sulSaatBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());
            sulSaatBilgileri.put("gun", "Çarşamba");
            sulSaatBilgileri.put("saat", saatliUlasimListesi.getCarsambaSaatler().get(i));

            db.insert(TABLE_SUL_SAATLERI, null, sulSaatBilgileri);
        }

        for (int i = 0; i < saatliUlasimListesi.getPersembeSaatler().size(); i++) {
            ContentValues sulSaatBilgileri = new ContentValues();
            sulSaatBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());
            sulSaatBilgileri.put("gun", "Perşembe");
            sulSaatBilgileri.put("saat", saatliUlasimListesi.getPersembeSaatler().get(i));

            db.insert(TABLE_SUL_SAATLERI, null, sulSaatBilgileri);
        }

        for (int i = 0; i < saatliUlasimListesi.getCumaSaatler().size(); i++) {
            ContentValues sulSaatBilgileri = new ContentValues();
            sulSaatBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());
            sulSaatBilgileri.put("gun", "Cuma");
            sulSaatBilgileri.put("saat", saatliUlasimListesi.getCumaSaatler().get(i));

            db.insert(TABLE_SUL_SAATLERI, null, sulSaatBilgileri);
        }

        for (int i = 0; i < saatliUlasimListesi.getCtesiSaatler().size(); i++) {
            ContentValues sulSaatBilgileri = new ContentValues();
            sulSaatBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());
            sulSaatBilgileri.put("gun", "Cumartesi");
            sulSaatBilgileri.put("saat", saatliUlasimListesi.getCtesiSaatler().get(i));

            db.insert(TABLE_SUL_SAATLERI, null, sulSaatBilgileri);
        }

        for (int i = 0; i < saatliUlasimListesi.getPazarSaatler().size(); i++) {
            ContentValues sulSaatBilgileri = new ContentValues();
            sulSaatBilgileri.put("saatli_ulasim_listesi", saatliUlasimListesi.getSaatliUlasimListesiAdi());
            sulSaatBilgileri.put("gun", "Pazar");
            sulSaatBilgileri.put("saat", saatliUlasimListesi.getPazarSaatler().get(i));

            db.insert(TABLE_SUL_SAATLERI, null, sulSaatBilgileri);
        }
    }


    /*
     * DB deki tüm saatli ulaşım listelerini verir.
     * */
    public List<SaatliUlasimListesi> tumSULitesi() {
        List<SaatliUlasimListesi> saatliUlasimListesis = new ArrayList<SaatliUlasimListesi>();

        // Errors are not caught in this method, so an SQL error reaches the caller.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_SUL_BILGILERI,
                new String[]{"id", "kurum", "saatli_ulasim_listesi"},
                null, null, null, null, null);

        while(cursor.moveToNext())
        {
            SaatliUlasimListesi saatliUlasimListesi = new SaatliUlasimListesi();
            // Reads by position, which works because indexes 1 and 2 are kurum and
            // saatli_ulasim_listesi in the projection above; reordering that array would swap the
            // fields. Only name and institution are filled; the weekday hour lists stay at the
            // entity's defaults.
            saatliUlasimListesi.setKurum(cursor.getString(1));
            saatliUlasimListesi.setSaatliUlasimListesiAdi(cursor.getString(2));

            saatliUlasimListesis.add(saatliUlasimListesi);
        }
        cursor.close();

        return saatliUlasimListesis;
    }

    /*
     * Saatli ulaşım listeleri ve saatleri temizlenir
     * */
    public void sulistesiTemizle()
    {
        // Both tables are emptied together so no hour row is left for a list that is gone; calling
        // this before insertHareketBilgileri replaces the whole set.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_SUL_BILGILERI, null, null);
        db.delete(TABLE_SUL_SAATLERI, null, null);
        db.close();
    }

    /*
    * İşletme liste kurumlar döndürülür.
    * */
    public List<String> kurumListesi()
    {
        List<String> kurumListesiLst = new ArrayList<String>();
        SQLiteDatabase db = getWritableDatabase();
        // distinct set to true plus grouping by kurum returns each institution once, so rows for
        // A, A and B yield [A, B]; with no orderBy the order is whatever SQLite produces.
        Cursor cursor = db.query(true, TABLE_SUL_BILGILERI,
                new String[]{"kurum"},
                null, null, "kurum", null, null, null);

        while(cursor.moveToNext())
        {
            String d = cursor.getString(0);
            kurumListesiLst.add(d);
        }
        cursor.close();
        return kurumListesiLst;
    }

    /*
    * Kuruma bağlı saatli ulaşım listelerinin adlarını döndürür
    * */
    public List<String> kurumaBagliSUListesi (String kurum)
    {
        List<String> kurumaBagliSulListesiLst = new ArrayList<String>();

        SQLiteDatabase db = getWritableDatabase();
        // The institution is bound as a ? argument rather than joined into the SQL text, so quotes
        // in it do not change the query; of the SELECT * columns only saatli_ulasim_listesi is
        // read, by name.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SUL_BILGILERI + " WHERE kurum = ?",
                new String[]{String.valueOf(kurum)});
        while (cursor.moveToNext()) {
            kurumaBagliSulListesiLst.add(cursor.getString(cursor.getColumnIndex("saatli_ulasim_listesi")));
        }
        cursor.close();

        return kurumaBagliSulListesiLst;
    }

    /*
    * Sul ve gün görelerde gelen saatler döndürülür
    * */
    public List<String> sulaBagliSaatListesi(String sul, String gun)
    {
        List<String> sulaBagliSaatListesiLst = new ArrayList<String>();

        SQLiteDatabase db = getWritableDatabase();
        // Name and day must both match exactly, so gun has to be one of the labels
        // insertHareketSaatBilgileri writes, such as Pazartesi; any other spelling gives an empty
        // list.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SUL_SAATLERI +
                " WHERE saatli_ulasim_listesi = ? and  gun = ?",
                new String[]{String.valueOf(sul), String.valueOf(gun)});
        while (cursor.moveToNext()) {
            sulaBagliSaatListesiLst.add(cursor.getString(cursor.getColumnIndex("saat")));
        }
        cursor.close();
        return sulaBagliSaatListesiLst;
    }

    //endregion

    //region KULLANICI BİLGİLERİ İŞLEMLERİ

        //region KULLANICI OTURUM BİLGİLERİ
        /*
        * Oturum durumu açık olan kullanıcı bilgisi geri döner
        * */
        public KullaniciBilgisi oturumuAcikKullaniciBilgisi()
        {
            // The returned object is never null: with no logged-in row it comes back with its
            // fields at their defaults, so callers must inspect the fields rather than test for
            // null.
            KullaniciBilgisi kullaniciBilgisi = new KullaniciBilgisi();

            SQLiteDatabase db = getWritableDatabase();

            // 1: oturum açık
            Cursor cursor = db.rawQuery("SELECT * FROM " +
                    TABLE_KULLANICI_BILGILERI + " WHERE " + COLUMN_NAME_KB_OB + " = " + 1, null);

            // When more than one row has state 1, each pass overwrites the fields, so the last row
            // the cursor returns wins; guncelleme_tarihi is not copied.
            while (cursor.moveToNext()) {
                kullaniciBilgisi.setKullaniciAdi(cursor.getString(cursor.getColumnIndex("kullanici_adi")));
                kullaniciBilgisi.setSifre(cursor.getString(cursor.getColumnIndex("sifre")));
                kullaniciBilgisi.setOturumBilgisi(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_KB_OB)));
                kullaniciBilgisi.setKayitTarihi(cursor.getString(cursor.getColumnIndex("kayit_tarihi")));
            }
            cursor.close();
            return kullaniciBilgisi;
        }

        /*
        * İlk kullanıcı girişinde kullanıcı adı şifre bilgisi eklenir
        * */
        public void insertKullaniciOturumu(KullaniciBilgisi kullaniciBilgisi)
        {
            // The row is always stored as logged in (1), whatever the entity's own session value;
            // rows already at 1 are left unchanged by this insert.
            try
            {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues kullaniciBilgisiContent = new ContentValues();
                kullaniciBilgisiContent.put("kullanici_adi", kullaniciBilgisi.getKullaniciAdi());
                kullaniciBilgisiContent.put("sifre", kullaniciBilgisi.getSifre());
                // 1: oturum açık
                kullaniciBilgisiContent.put(COLUMN_NAME_KB_OB, 1);
                kullaniciBilgisiContent.put("kayit_tarihi", kullaniciBilgisi.getKayitTarihi());
                kullaniciBilgisiContent.put("guncelleme_tarihi", kullaniciBilgisi.getGuncellemeTarihi());

                db.insert(TABLE_KULLANICI_BILGILERI, null, kullaniciBilgisiContent);
                db.close();
            }catch (Exception e)
            {
                Log.i("Sql Hatası",e.toString());
            }
        }

        /*
        * Oturum kapanırken yapılacak çıkış güncellemesi yapılır
        * Oturum durumu güncelleme tarihi setlenir ve şifre temizlenir.
        * */
        public void updateKullaniciOturumu()
        {
            // Every row whose state is 1 is updated at once to 0, with sifre set to an empty
            // string and guncelleme_tarihi stamped; when no row is open the update changes nothing
            // and raises no error.
            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues kullaniciBilgisiContent = new ContentValues();
                // 0: oturum kapalı
                kullaniciBilgisiContent.put(COLUMN_NAME_KB_OB, 0);
                kullaniciBilgisiContent.put("sifre", "");
                // Produces a yyyy-MM-dd HH:mm string, accurate to the minute, in the device's
                // default time zone and locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                kullaniciBilgisiContent.put("guncelleme_tarihi", sdf.format(Calendar.getInstance().getTime()));


                db.update(TABLE_KULLANICI_BILGILERI, kullaniciBilgisiContent,
                        COLUMN_NAME_KB_OB + " = ?", new String[]{String.valueOf(1)});
                db.close();
            }catch (Exception e)
            {
                Log.i("Sql Hatası",e.toString());
            }
        }
        //endregion

    //endregion

    //region CİHAZ BİLGİLERİ İŞLEMLERİ
    /*
     * Uygulamkursa sadece 1 cihaz olduğu tanımlandı.
     *
     * */
    public CihazBilgileri cihazBilgisi()
    {
        CihazBilgileri cihazBilgileri = new CihazBilgileri();
        try{
            SQLiteDatabase db = getWritableDatabase();

            // No WHERE or ORDER BY, so with several device rows the first one SQLite returns is
            // used; kayit_tarihi and guncelleme_tarihi are not read.
            String selectQuery = "SELECT * FROM " + TABLE_CIHAZ_BILGILERI + " ";

            Cursor c = db.rawQuery(selectQuery, null);
            Log.i("Sql Bilgisi", selectQuery);
            // moveToFirst returns false on an empty table, leaving every field of the entity
            // unset.
            if (c.moveToFirst()) {
                cihazBilgileri.setPlaka(c.getString(c.getColumnIndex("plaka")));
                cihazBilgileri.setCihazAdi(c.getString(c.getColumnIndex("cihaz_adi")));
                cihazBilgileri.setCihazKurumNumarasi(c.getString(c.getColumnIndex("cihaz_kurum_numarasi")));
                cihazBilgileri.setCihazNumarasi(c.getString(c.getColumnIndex("cihaz_numarasi")));
                cihazBilgileri.setIccidNumarasi(c.getString(c.getColumnIndex("iccid_numarasi")));
            }
            c.close();
        }catch (Exception e)
        {
            Log.i("Sql Hatası",e.toString());
        }

        // A missing ICCID, whether from an empty table, a stored NULL or a caught exception, turns
        // the result into null, so callers get either a record with an ICCID or null.
        if(cihazBilgileri.getIccidNumarasi() == null)
            cihazBilgileri = null;

        return cihazBilgileri;
    }

    /**
     * Adds a new device row without checking for an existing one, so two calls leave two rows and
     * cihazBilgisi then reads only one of them.
     */
    public void insertCihazBilgisi(CihazBilgileri cihazBilgileri)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cihazBilgisiContent = new ContentValues();
            cihazBilgisiContent.put("plaka", cihazBilgileri.getPlaka());
            cihazBilgisiContent.put("cihaz_adi", cihazBilgileri.getCihazAdi());
            cihazBilgisiContent.put("cihaz_kurum_numarasi", cihazBilgileri.getCihazKurumNumarasi());
            cihazBilgisiContent.put("cihaz_numarasi", cihazBilgileri.getCihazNumarasi());
            cihazBilgisiContent.put("iccid_numarasi", cihazBilgileri.getIccidNumarasi());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // One Calendar instant feeds both kayit_tarihi and guncelleme_tarihi, so a new row
            // starts with equal timestamps.
            Calendar calendar = Calendar.getInstance();

            cihazBilgisiContent.put("kayit_tarihi", sdf.format(calendar.getTime()));
            cihazBilgisiContent.put("guncelleme_tarihi", sdf.format(calendar.getTime()));

            db.insert(TABLE_CIHAZ_BILGILERI, null, cihazBilgisiContent);
            db.close();
        }catch (Exception e)
        {
            Log.i("Sql Hatası",e.toString());
        }
    }

    /**
     * Rows are matched by the ICCID of the object passed in, so the ICCID itself cannot be changed
     * this way: an object with a different ICCID matches no row and nothing is updated.
     * kayit_tarihi keeps its value and guncelleme_tarihi is set to the current minute.
     */
    public void updateCihazBilgisi(CihazBilgileri cihazBilgileri)
    {
        try {
            SQLiteDatabase db = getWritableDatabase();


            ContentValues cihazBilgisiContent = new ContentValues();
            cihazBilgisiContent.put("plaka", cihazBilgileri.getPlaka());
            cihazBilgisiContent.put("cihaz_adi", cihazBilgileri.getCihazAdi());
            cihazBilgisiContent.put("cihaz_kurum_numarasi", cihazBilgileri.getCihazKurumNumarasi());
            cihazBilgisiContent.put("cihaz_numarasi", cihazBilgileri.getCihazNumarasi());
            cihazBilgisiContent.put("iccid_numarasi", cihazBilgileri.getIccidNumarasi());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            cihazBilgisiContent.put("guncelleme_tarihi", sdf.format(Calendar.getInstance().getTime()));


            db.update(TABLE_CIHAZ_BILGILERI, cihazBilgisiContent, "iccid_numarasi = ?",
                    new String[]{String.valueOf(cihazBilgileri.getIccidNumarasi())});
            db.close();
        }catch (Exception e)
        {
            Log.i("Sql Hatası",e.toString());
        }
    }
    //endregion




}
