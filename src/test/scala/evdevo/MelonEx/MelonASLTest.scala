/*
 * Runs the recommender job and its helper methods against an in-process HDFS cluster and a
 * two-thread local Spark session. The object holds the cluster and session that all tests share,
 * and tears them down after the class. Each test writes its input files to HDFS, runs the job or
 * one RunRecommender method, and checks the resulting rows, model or failure message.
 */
package evdevo.MelonEx

import java.text.SimpleDateFormat
import java.util.Date
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.spark.SparkException
import org.apache.spark.ml.recommendation.ALSModel
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.junit.Assert._
import org.junit.{AfterClass, Test}

object MelonASLTest {
  val cluster = new MiniDFSCluster.Builder(new Configuration()).build()
  /**
   * Pointing defaultFS at the mini cluster makes plain paths such as /input and /output resolve to
   * it rather than the local disk.
   */
  val spark = SparkSession.builder().master("local[2]").
    config("spark.hadoop.fs.defaultFS", cluster.getURI.toString).getOrCreate()

  @AfterClass def stop(): Unit = { spark.stop(); cluster.shutdown() }
}

class MelonASLTest {
  import MelonASLTest._
  import spark.implicits._
  val fs = cluster.getFileSystem
  val recommender = new RunRecommender(spark)

  def put(path: String, lines: Seq[String]): Unit = {
    val out = fs.create(new Path(path))
    out.write(lines.mkString("\n").getBytes)
    out.close()
  }

  /**
   * collect forces the lazy Dataset to run, so parse errors surface here. If nothing is thrown,
   * fail raises an AssertionError, which the SparkException case does not catch.
   */
  def assertFails(data: Dataset[_], cause: String): Unit =
    try { data.collect(); fail(cause) } catch { case e: SparkException => assertTrue(e.getMessage.contains(cause)) }

  @Test def jobWritesTopArtistsAndModel(): Unit = {
    val today = new SimpleDateFormat("yyyy-MM-dd").format(new Date())
    // Male rows take item ids i % 3 + 1, which are 1 to 3. Female rows take 4 to 6 and appear
    // twice as often.
    put(s"/input/logData/logData.$today.1",
      (1 to 20).map(i => s"M,20,${i % 3 + 1}") ++ (1 to 40).map(i => s"F,30,${i % 3 + 4}"))
    put("/input/artist/artist_Data.csv", Seq("1,a,b,pop"))
    put("/input/userGenre/userGenre.1", Seq("M,pop"))
    melonASL.main(Array())
    for (dir <- Seq("/output/M", "/output/F")) {
      val predictions = spark.read.csv(dir).collect().map(_.getString(1).toDouble).toSeq
      assertEquals(5, predictions.size)
      assertEquals(predictions.sorted.reverse, predictions)
    }
    assertTrue(Set("1", "2", "3")(spark.read.csv("/output/M").head.getString(0)))
    assertNotNull(ALSModel.load(recommender.model_path).itemFactors)
    // A second run with /output already present must still leave exactly five rows.
    melonASL.main(Array())
    assertEquals(5, spark.read.csv("/output/F").count())
  }

  @Test def buildCountsRejectsShortLinesAndNonNumericAge(): Unit = {
    assertFails(recommender.buildCounts(Seq("M,20").toDS), "MatchError")
    assertFails(recommender.buildCounts(Seq("M,x,1").toDS), "NumberFormatException")
  }

  @Test def maleGetsIndexZeroEvenWhenFemaleIsMoreFrequent(): Unit = {
    // F occurs twice and M once, yet M is expected at index 0.0.
    val indexed = recommender.indexStringColumns(Seq("F", "F", "M").toDF("gender"), Array("gender"))
    assertEquals(Seq(1.0, 1.0, 0.0), indexed.collect().map(_.getDouble(0)).toSeq)
  }

  @Test def buildArtistByIDSplitsFourFields(): Unit = {
    val artists = recommender.buildArtistByID(Seq("7,IU,Lilac,pop").toDS)
    assertEquals(Seq("id", "singer", "title", "genre"), artists.columns.toSeq)
    assertEquals(Row(7, "IU", "Lilac", "pop"), artists.head)
    assertFails(recommender.buildArtistByID(Seq("7,IU,Lilac").toDS), "MatchError")
  }
}
